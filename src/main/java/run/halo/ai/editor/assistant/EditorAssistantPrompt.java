/*
 * Holds the fixed chat scripts for each editor writing action, as three-turn conversations whose
 * text may carry placeholders such as selectionText, beforeContent, prompt, tone and language. A
 * caller resolves an action name through from, then reads the script with getMessages. Every
 * constant follows the same order: a USER instruction, an ASSISTANT acknowledgement, then a USER
 * turn carrying the content. SYSTEM_PROMPT is kept apart from the constants and is shared by all
 * of them.
 */
package run.halo.ai.editor.assistant;

import run.halo.ai.context.chat.AiAssistantChatMessage;
import run.halo.ai.context.chat.AiAssistantChatMessageRole;

/**
 * Assistant prompt for the editor. The messages below can be plain text, or plain text with
 * <code>${variable}</code> for some value replacement.
 */
public enum EditorAssistantPrompt {
    /**
     * The only action that sends the text before the cursor together with a free-form prompt,
     * asking for new Markdown content that does not repeat that earlier text.
     */
    CUSTOM_WRITE(new AiAssistantChatMessage[] {
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "根据上文与提示，撰写更多内容。请使用 Markdown 语法输出，不要使用链接，"
                + "不要包含上文中的字面内容。\n"
                + "请使用以下格式，用结果替换方括号中的文本，在输出中不要包含方括号："
                + "[根据提示，使用 Markdown 语法输出的内容。]"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.ASSISTANT,
            "请提供上文和提示，我会按照您的要求进行处理并直接输出处理后的内容。"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "上文为：${beforeContent}\n"
            + "提示为: ${prompt}")
    }),

    /**
     * Like CUSTOM_WRITE, but the final turn carries the selected text instead of the preceding
     * text, so the model revises existing content rather than adding to it.
     */
    CUSTOM_EDIT(new AiAssistantChatMessage[] {
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "根据提示帮助用户优化或补充现有的内容。请使用 markdown 语法输出。\n"
                + "不要使用链接。请使用以下格式，用结果替换方括号中的文本，在输出中不要包含方括号："
                + "[根据提示，使用 markdown 语法输出的内容。]"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.ASSISTANT,
            "请提供现有的内容和提示，我会按照您的要求进行处理并直接输出处理后的内容。"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "现有的内容为：${selectionText}\n"
                + "提示为: ${prompt}")
    }),

    /**
     * The tone placeholder appears in both the instruction and the acknowledgement, so one value
     * fills both turns, while the final turn holds only the selection.
     */
    CHANGE_TONE(new AiAssistantChatMessage[] {
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "帮助转换给定文章的语气。"
                + "输出给定文章的${tone}语气，但不要改变其中的思想，只是进行转换语气。"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.ASSISTANT,
            "请提供您想要转换语气的文章内容。这样我就可以帮您将文章转换为${tone}语气。"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "${selectionText}")
    }),

    /**
     * The final turn joins beforeContent and selectionText with no separator, so the model sees
     * them as one continuous passage; the instruction caps the continuation at three sentences.
     */
    CONTINUE_WRITING(new AiAssistantChatMessage[] {
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "帮助撰写文章。输出给定文章的续篇，不超过3句。以 markdown 语法输出。\n"
                + "不要使用链接。使用以下格式，用结果替换括号中的文本。\n"
                + "在输出中不要包含括号："
                + "[文件的续篇，以 markdown 语法输出，不超过3句。直接输出续篇内容。]"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.ASSISTANT,
            "请提供您想要续写的文章内容。这样我就可以帮您续写文章并只输出续篇内容。"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "${beforeContent}${selectionText}")
    }),

    /**
     * From here through SUMMARIZE, each action needs only selectionText, and the instruction turn
     * alone sets what the model does with it.
     */
    EXPLAIN_THIS(new AiAssistantChatMessage[] {
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "以清晰易懂的方式解释文本内容，"
                + "不要过于基础或过于高级。"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.ASSISTANT,
            "请提供您想要解释的文本内容。这样我就可以帮您解释文本内容。"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "${selectionText}")
    }),

    FIX_SPELLING_AND_GRAMMAR(new AiAssistantChatMessage[] {
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "帮助修复内容中的拼写和语法。"
                + "不要改变想法，不要扩充内容，只需修复拼写和语法错误即可。"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.ASSISTANT,
            "请提供您想要修复的内容。这样我就可以帮您修复内容中的拼写和语法错误。"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "${selectionText}")
    }),

    IMPROVE_WRITING(new AiAssistantChatMessage[] {
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "帮助改进一段内容，不要改变内容的思想，只需要改进即可。不需要进行解释。"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.ASSISTANT,
            "请提供您想要改进的文章内容。这样我就可以帮您改进文章内容。"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "${selectionText}")
    }),

    MAKE_LONGER(new AiAssistantChatMessage[] {
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "帮助扩展一段文本，但不要改变其中的思想，只需让它更加详细。"
        ),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.ASSISTANT,
            "请提供您想要扩展的文本内容。这样我就可以帮您进行扩展。"
        ),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "${selectionText}")
    }),

    MAKE_SHORTER(new AiAssistantChatMessage[] {
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "帮助精简一段文本，但不要改变其中的思想，只需让它更加简洁。"
        ),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.ASSISTANT,
            "请提供您想要精简的文本内容。这样我就可以帮您进行精简。"
        ),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "${selectionText}")
    }),

    SIMPLIFY_LANGUAGE(new AiAssistantChatMessage[] {
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "你将会收到一段文本。请用更简单的语言重新表达，但不要改变其中的思想，只需用更简单的语言表达。"
        ),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.ASSISTANT,
            "请提供您想要简化的文本内容。这样我就可以帮您进行简化。"
        ),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "${selectionText}")
    }),

    SUMMARIZE(new AiAssistantChatMessage[] {
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "帮助总结一份文件。"
                + "请使用以下格式，用结果替换方括号中的文本，在输出中不要包含方括号："
                + "[使用已确定的措辞对文件进行一段式总结。]"
        ),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.ASSISTANT,
            "请提供您想要进行一段式总结的文本内容。"
        ),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "${selectionText}"
        )
    }),

    /**
     * Like CHANGE_TONE, the language placeholder is used in two turns, so a target such as English
     * is named in both the request and the reply.
     */
    TRANSLATE(new AiAssistantChatMessage[] {
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "帮助翻译一篇文章。输出给定文章的${language}翻译，"
                + "但不要改变其中的思想，只是进行翻译。"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.ASSISTANT,
            "请提供您想要翻译的文章内容。这样我就可以帮您进行翻译为${language}语言。"),
        new AiAssistantChatMessage(
            AiAssistantChatMessageRole.USER,
            "${selectionText}")
    }),
    /**
     * The lone semicolon closes the constant list; Java requires it before the enum can declare
     * fields and methods.
     */
    ;

    /**
     * A text block, so shared leading indentation is stripped and the closing delimiter on its own
     * line leaves a trailing newline. It casts the model as a document tool rather than a chat
     * partner, asks for Markdown, and demands strict compliance; it is not part of any constant's
     * message array.
     */
    public final static String SYSTEM_PROMPT = """
        你是 Halo 建站系统的写作助手，根据提示帮助用户处理文章内容。你不是一个对话系统，而是一个处理文档内容的工具。
        使用 Markdown 语法输出。
        严格按照用户的要求执行。
        """ ;

    /**
     * Always holds exactly three messages in USER, ASSISTANT, USER order for every constant
     * defined above.
     */
    private final AiAssistantChatMessage[] messages;

    EditorAssistantPrompt(AiAssistantChatMessage[] messages) {
        // Stores the caller's array reference directly, without a copy.
        this.messages = messages;
    }

    /**
     * Matches by constant name, ignoring case, with a linear scan; for example "make_longer"
     * returns MAKE_LONGER. A null or unmatched value falls through the loop and throws
     * IllegalArgumentException, e.g. "Unknown value: null".
     */
    public static EditorAssistantPrompt from(String value) {
        for (EditorAssistantPrompt editorPrompt : EditorAssistantPrompt.values()) {
            if (editorPrompt.name().equalsIgnoreCase(value)) {
                return editorPrompt;
            }
        }
        throw new IllegalArgumentException("Unknown value: " + value);
    }

    /**
     * Returns the same array stored in the field, so callers must treat it as read-only, because
     * the constant is shared by every later request.
     */
    public AiAssistantChatMessage[] getMessages() {
        return messages;
    }

}
