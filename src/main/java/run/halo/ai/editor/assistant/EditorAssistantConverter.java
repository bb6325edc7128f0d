/*
 * Builds the chat request for the writing assistant from an editor context. With no history, the
 * messages come from the template chosen by the prompt type; with history, they shrink to a single
 * user message holding the raw prompt. Either way the text passes through buildChatMessage, which
 * fills ${key} placeholders from editor fields and metadata, shortening long values. Earlier turns
 * are flattened into chat messages, and the prompt type and metadata also go out as extra
 * parameters.
 */
package run.halo.ai.editor.assistant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import run.halo.ai.context.chat.AiAssistantChatConverter;
import run.halo.ai.context.chat.AiAssistantChatMessage;
import run.halo.ai.context.chat.AiAssistantChatMessageRole;
import run.halo.ai.context.chat.AiAssistantChatRequestContext;
import run.halo.ai.utils.TokenUtil;

@Component
public class EditorAssistantConverter
    implements AiAssistantChatConverter<EditorAssistantContext> {

    /**
     * Per-value token limit applied by splitContent to each value filled into a template.
     */
    private static final int MAX_TOKENS = 4000;

    @Override
    public AiAssistantChatRequestContext convert(EditorAssistantContext source) {
        var messages = List.of(
            EditorAssistantPrompt.from(source.getType().name()).getMessages()
        );

        // A follow-up turn drops the template so the model sees only the new prompt, with the
        // earlier turns supplied as history.
        if (!CollectionUtils.isEmpty(source.getHistory())) {
            messages = List.of(
                AiAssistantChatMessage.builder()
                    .message(source.getPrompt())
                    .role(AiAssistantChatMessageRole.USER)
                    .build()
            );
        }
        messages = buildChatMessage(messages, source);
        var history = convertHistory(source.getHistory());

        var extraParam = new HashMap<String, Object>();
        extraParam.put("editorPrompt", source.getType());
        extraParam.put("editorPromptMetadata", source.getPromptMetadata());

        return AiAssistantChatRequestContext.builder()
            .system("""
                你是 Halo 建站系统的写作助手，根据提示帮助用户处理文章内容。\
                你不是一个对话系统，而是一个处理文档内容的工具。
                使用 Markdown 语法输出。
                严格按照用户的要求执行。
                """)
            .messages(messages)
            .history(history)
            .extraParams(extraParam)
            .build();
    }

    private List<AiAssistantChatMessage> buildChatMessage(
        List<AiAssistantChatMessage> messages,
        EditorAssistantContext context) {
        // Caller metadata goes in first so the fixed editor keys below overwrite any entry with
        // the same name.
        var promptMetadata = new HashMap<String, String>();

        if (!CollectionUtils.isEmpty(context.getPromptMetadata())) {
            promptMetadata.putAll(context.getPromptMetadata());
        }

        promptMetadata.put("prompt", context.getPrompt());
        promptMetadata.put("title", context.getTitle());
        promptMetadata.put("content", context.getContent());
        promptMetadata.put("selectionText", context.getSelectionText());
        promptMetadata.put("beforeContent", context.getBeforeContent());
        promptMetadata.put("afterContent", context.getAfterContent());

        return messages.stream()
            .map(message -> {
                // All placeholders are replaced in one pass over the template, so ${key} text
                // inside an inserted value is left as it is.
                var prompt = StringUtils.replaceEach(message.getMessage(),
                    promptMetadata.keySet().stream()
                        .map(key -> "${" + key + "}")
                        .toArray(String[]::new),
                    promptMetadata.values().stream()
                        .map(value -> StringUtils.isNotBlank(value) ? splitContent(value) : "")
                        .toArray(String[]::new));
                return AiAssistantChatMessage.builder()
                    .message(prompt)
                    .role(message.getRole())
                    .build();
            })
            .collect(Collectors.toList());
    }

    private List<AiAssistantChatMessage> convertHistory(
        List<EditorAssistantHistoryMessage> histories) {
        // Null or empty history gives an empty list.
        if (CollectionUtils.isEmpty(histories)) {
            return List.of();
        }

        return histories.stream()
            .map(history -> {
                // An INITIAL entry rebuilds the template messages from its own stored context,
                // recreating the opening turn.
                if (history.getRole() == EditorAssistantMessageRole.INITIAL) {
                    var messages = List.of(
                        EditorAssistantPrompt.from(history.getContext().getType().name())
                            .getMessages()
                    );
                    return buildChatMessage(messages, history.getContext());
                }
                if (history.getRole() == EditorAssistantMessageRole.ASSISTANT) {
                    return List.of(
                        AiAssistantChatMessage.builder()
                            .message(history.getPrompt())
                            .role(AiAssistantChatMessageRole.ASSISTANT)
                            .build()
                    );
                }

                if (history.getRole() == EditorAssistantMessageRole.USER) {
                    return List.of(
                        AiAssistantChatMessage.builder()
                            .message(history.getPrompt())
                            .role(AiAssistantChatMessageRole.USER)
                            .build()
                    );
                }
                // A null role yields no messages, so such entries are skipped.
                return List.<AiAssistantChatMessage>of();
            })
            .flatMap(List::stream)
            .collect(Collectors.toList());
    }

    /**
     * 超出最大 token 数时逐段丢弃开头的段落，只剩一段时直接截断。
     */
    private String splitContent(String content) {
        // Recursive trim: for three paragraphs of about 3000, 2000 and 1500 tokens the total is
        // over 4000, so the first is dropped and about 3500 tokens remain, which is returned.
        var count = TokenUtil.countTokensOrdinary(content);
        if (count <= MAX_TOKENS) {
            return content;
        }
        // Only "\r\n" separates paragraphs; text using bare "\n" counts as one paragraph and is
        // cut at the token limit.
        var paragraphs = content.split("\r\n");
        if (paragraphs.length == 1) {
            return TokenUtil.encodeOrdinary(content, MAX_TOKENS);
        }
        return splitContent(
            String.join("\r\n", Arrays.asList(paragraphs)
                .subList(1, paragraphs.length))
        );
    }
}
