/*
 * Translates an editor assistant prompt into the paraphrase task sent to the paraphrase API, with
 * one constant per pair. Its six prompts are exactly those in EditorApiTypeMapping.PARAPHRASE, so
 * a prompt classified as paraphrase there always finds a pair here.
 */
package run.halo.ai.models.inkai.editor;

import lombok.Getter;

import run.halo.ai.editor.assistant.EditorAssistantPrompt;
import run.halo.ai.models.inkai.api.paraphrase.ParaphraseTask;

@Getter
public enum ParaphraseTaskMapping {
    /**
     * 提升写作
     */
    REVISE(ParaphraseTask.REVISE, EditorAssistantPrompt.IMPROVE_WRITING),

    /**
     * 修复拼写和语法
     */
    CORRECT_GRAMMAR(ParaphraseTask.CORRECT_GRAMMAR, EditorAssistantPrompt.FIX_SPELLING_AND_GRAMMAR),

    /**
     * 拓展内容
     */
    ELABORATE(ParaphraseTask.ELABORATE, EditorAssistantPrompt.MAKE_LONGER),

    /**
     * 汇总
     */
    SUMMARY(ParaphraseTask.SUMMARY, EditorAssistantPrompt.SUMMARIZE),

    /**
     * 解释
     */
    EXPLAIN(ParaphraseTask.EXPLAIN, EditorAssistantPrompt.EXPLAIN_THIS),

    /**
     * 继续撰写
     */
    CONTINUE_WRITING(ParaphraseTask.CONTINUE_WRITING, EditorAssistantPrompt.CONTINUE_WRITING);

    private final ParaphraseTask task;

    private final EditorAssistantPrompt type;

    /**
     * A linear scan compares each stored prompt with the argument, so a null argument simply
     * matches nothing.
     */
    public static ParaphraseTaskMapping mapping(EditorAssistantPrompt value) {
        for (ParaphraseTaskMapping mapping : values()) {
            if (mapping.type.equals(value)) {
                return mapping;
            }
        }
        // There is no default here. A prompt with no pair, such as CUSTOM_EDIT, or a null argument
        // returns null, so callers must check the result before reading task.
        return null;
    }

    ParaphraseTaskMapping(ParaphraseTask task, EditorAssistantPrompt type) {
        this.task = task;
        this.type = type;
    }

}
