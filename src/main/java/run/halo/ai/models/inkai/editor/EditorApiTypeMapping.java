/*
 * Sorts editor assistant prompts into three request kinds: chat, paraphrase and translate. A
 * caller uses the result to decide which API shape to build. Each constant owns an array of
 * prompts, and mapping scans the constants in declaration order.
 */
package run.halo.ai.models.inkai.editor;

import java.util.Arrays;

import lombok.Getter;

import run.halo.ai.editor.assistant.EditorAssistantPrompt;

@Getter
public enum EditorApiTypeMapping {

    /**
     * Chat 类型
     */
    CHAT(new EditorAssistantPrompt[] {EditorAssistantPrompt.CUSTOM_WRITE, EditorAssistantPrompt.CUSTOM_EDIT, EditorAssistantPrompt.CHANGE_TONE}),

    /**
     * Paraphrase 类型
     */
    PARAPHRASE(new EditorAssistantPrompt[] {EditorAssistantPrompt.IMPROVE_WRITING, EditorAssistantPrompt.FIX_SPELLING_AND_GRAMMAR, EditorAssistantPrompt.MAKE_LONGER, EditorAssistantPrompt.SUMMARIZE, EditorAssistantPrompt.EXPLAIN_THIS, EditorAssistantPrompt.CONTINUE_WRITING}),

    /**
     * Translate 类型
     */
    TRANSLATE(new EditorAssistantPrompt[] {EditorAssistantPrompt.TRANSLATE});

    private final EditorAssistantPrompt[] types;

    EditorApiTypeMapping(EditorAssistantPrompt[] types) {
        this.types = types;
    }

    public static EditorApiTypeMapping mapping(EditorAssistantPrompt value) {
        for (EditorApiTypeMapping mapping : values()) {
            if (Arrays.asList(mapping.types).contains(value)) {
                return mapping;
            }
        }
        // A prompt found in no array, including null, falls back to CHAT. Null is safe because
        // List.contains(null) just returns false.
        return CHAT;
    }

}
