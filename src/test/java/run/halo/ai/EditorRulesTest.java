/*
 * Checks converter rules without starting the plugin. It covers how over-long selections are
 * trimmed to a token cap, how prompt names and InkAi mappings fall back, and which InkAi request
 * an action becomes.
 */
package run.halo.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import run.halo.ai.editor.assistant.EditorAssistantContext;
import run.halo.ai.editor.assistant.EditorAssistantConverter;
import run.halo.ai.editor.assistant.EditorAssistantPrompt;
import run.halo.ai.models.inkai.ChatRequestConverter;
import run.halo.ai.models.inkai.api.TargetLanguage;
import run.halo.ai.models.inkai.api.chat.ChatRequest;
import run.halo.ai.models.inkai.api.translate.TranslateRequest;
import run.halo.ai.models.inkai.editor.EditorApiTypeMapping;
import run.halo.ai.models.inkai.editor.TranslateMapping;
import run.halo.ai.utils.TokenUtil;

class EditorRulesTest {

    /**
     * Builds an EXPLAIN_THIS request and returns its last message, where the selection lands.
     */
    private static String lastMessage(String selection) {
        var context = new EditorAssistantContext();
        context.setType(EditorAssistantPrompt.EXPLAIN_THIS);
        context.setSelectionText(selection);
        var messages = new EditorAssistantConverter().convert(context).getMessages();
        return messages.get(messages.size() - 1).getMessage();
    }

    @Test
    void longContentLosesLeadingParagraphsOrIsCutToTheTokenCap() {
        // Three paragraphs of 3000 repeated words each, together over the cap.
        var first = " one".repeat(3000);
        var second = " two".repeat(3000);
        var third = " three".repeat(3000);
        // Joined by \r\n, the leading paragraphs are dropped and only the third is kept.
        assertEquals(third, lastMessage(first + "\r\n" + second + "\r\n" + third));

        // Paragraphs joined by a plain line feed are one paragraph: its start is kept.
        var cut = lastMessage(first + "\n" + second);
        // With no paragraph to drop, the text is cut to exactly 4000 tokens by the ordinary count,
        // keeping its start.
        assertEquals(4000, TokenUtil.countTokensOrdinary(cut));
        assertTrue(cut.startsWith(first));
    }

    @Test
    void promptNamesAndInkAiMappingsFallBack() {
        // Lookup ignores case; an unknown name throws.
        assertEquals(EditorAssistantPrompt.TRANSLATE, EditorAssistantPrompt.from("translate"));
        assertThrows(IllegalArgumentException.class, () -> EditorAssistantPrompt.from("POEM"));

        // 英文 maps to EN_US; an unknown language such as 克林贡文 falls back to ZH_CN.
        assertEquals(TranslateMapping.EN_US, TranslateMapping.mapping("英文"));
        assertEquals(TranslateMapping.ZH_CN, TranslateMapping.mapping("克林贡文"));
        // Simplify language has no paraphrase task, so it maps to chat.
        assertEquals(EditorApiTypeMapping.CHAT,
            EditorApiTypeMapping.mapping(EditorAssistantPrompt.SIMPLIFY_LANGUAGE));

        // An action with no paraphrase task goes to InkAi as chat: the instruction and the text.
        var context = new EditorAssistantContext();
        context.setType(EditorAssistantPrompt.MAKE_SHORTER);
        context.setSelectionText("很长的文本");
        // The converter accepts a null config.
        var chat = new ChatRequestConverter().convert(new EditorAssistantConverter().convert(context), null);
        var request = assertInstanceOf(ChatRequest.class, chat);
        // The instruction begins 帮助精简一段文本, and the selection travels separately as text.
        assertTrue(request.prompt().startsWith("帮助精简一段文本"));
        assertEquals("很长的文本", request.text());

        // A translation with no language asked for goes to Chinese.
        context.setType(EditorAssistantPrompt.TRANSLATE);
        // Empty metadata means no language was asked for.
        context.setPromptMetadata(Map.of());
        var translate = new ChatRequestConverter().convert(new EditorAssistantConverter().convert(context), null);
        assertEquals(TargetLanguage.ZH_CN,
            assertInstanceOf(TranslateRequest.class, translate).option().getTargetLanguage());
    }
}
