/*
 * Turns an assistant chat request into one of three InkAi request bodies. It first tries the
 * editor prompt in the extra parameters, which can yield a paraphrase or translate request built
 * from the latest user message. When that yields nothing, the result is a plain chat request made
 * of the first message as prompt, the trailing user message as text and the converted history.
 * Both paths read the same message list, so its order matters: prompt at the head, newest user
 * input at the tail.
 */
package run.halo.ai.models.inkai;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import run.halo.ai.RequestConverter;
import run.halo.ai.context.AiConfigContext;
import run.halo.ai.context.chat.AiAssistantChatMessage;
import run.halo.ai.context.chat.AiAssistantChatMessageRole;
import run.halo.ai.context.chat.AiAssistantChatRequestContext;
import run.halo.ai.editor.assistant.EditorAssistantPrompt;
import run.halo.ai.models.inkai.api.BaseRequest;
import run.halo.ai.models.inkai.api.ChatHistory;
import run.halo.ai.models.inkai.api.ChatRole;
import run.halo.ai.models.inkai.api.chat.ChatRequest;
import run.halo.ai.models.inkai.api.paraphrase.ParaphraseOption;
import run.halo.ai.models.inkai.api.paraphrase.ParaphraseRequest;
import run.halo.ai.models.inkai.api.translate.TranslateOption;
import run.halo.ai.models.inkai.api.translate.TranslateRequest;
import run.halo.ai.models.inkai.editor.EditorApiTypeMapping;
import run.halo.ai.models.inkai.editor.ParaphraseTaskMapping;
import run.halo.ai.models.inkai.editor.TranslateMapping;

@Component
public class ChatRequestConverter implements
    RequestConverter<AiAssistantChatRequestContext, AiConfigContext, BaseRequest> {

    /**
     * An editor request is returned when one can be built; a null from getEditorRequest falls
     * through to a chat request. That null can come from missing parameters, a non-editor prompt,
     * an unmapped type or an unmapped task.
     */
    @Override
    public BaseRequest convert(AiAssistantChatRequestContext source,
        AiConfigContext config) {
        BaseRequest editorRequest = getEditorRequest(source);
        if (Objects.nonNull(editorRequest)) {
            return editorRequest;
        }
        var messages = source.getMessages();
        var prompt = messages.get(0).getMessage();
        String text = null;
        // The text is set only when there are two or more messages and the last one comes from the
        // user. With [prompt, user "hi"] the text is "hi"; with [prompt] alone, or a trailing
        // assistant message, it stays null.
        if (messages.size() > 1) {
            var humanIndex = messages.size() - 1;
            if (messages.get(humanIndex).getRole().equals(AiAssistantChatMessageRole.USER)) {
                text = messages.get(humanIndex).getMessage();
            }
        }
        // A null history is read as empty, so the request always carries a list.
        var history = Optional.ofNullable(source.getHistory())
            .orElse(Collections.emptyList())
            .stream()
            .map(this::convertToChatHistory)
            .toList();


        return new ChatRequest(prompt, text, history);
    }

    private ChatHistory convertToChatHistory(AiAssistantChatMessage message) {
        ChatRole role;
        // Only the assistant role maps to ASSISTANT; every other role, null included, is sent as
        // HUMAN.
        if (AiAssistantChatMessageRole.ASSISTANT.equals(message.getRole())) {
            role = ChatRole.ASSISTANT;
        } else {
            role = ChatRole.HUMAN;
        }
        return new ChatHistory(role, message.getMessage());
    }

    @Nullable
    BaseRequest getEditorRequest(AiAssistantChatRequestContext source) {
        var extraParams = source.getExtraParams();
        if (CollectionUtils.isEmpty(extraParams)) {
            return null;
        }
        var editorPrompt = extraParams.get("editorPrompt");
        // Anything not an EditorAssistantPrompt, null included, falls back to chat.
        if (!(editorPrompt instanceof EditorAssistantPrompt editorAssistantPrompt)) {
            return null;
        }
        // Keeps the last user message by always keeping the second element in the reduce; with no
        // user message the content is an empty string.
        var content = source.getMessages()
            .stream()
            .filter(m -> m.getRole().equals(AiAssistantChatMessageRole.USER))
            .map(AiAssistantChatMessage::getMessage)
            .reduce((first, second) -> second)
            .orElse("");

        var type = EditorApiTypeMapping.mapping(editorAssistantPrompt);

        switch (type) {
            case PARAPHRASE -> {
                var task = ParaphraseTaskMapping.mapping(editorAssistantPrompt);
                // An editor prompt with no paraphrase task returns null, so the caller sends it as
                // plain chat.
                if (Objects.isNull(task)) {
                    return null;
                }
                var option = ParaphraseOption.builder().task(task.getTask()).build();
                return new ParaphraseRequest(content, option);
            }
            case TRANSLATE -> {
                // The language comes from the editorPromptMetadata entry; when that entry is
                // absent, or present but not a Map, the built-in default language is used.
                var editorPromptMetadata =
                    extraParams.getOrDefault("editorPromptMetadata", Map.of("language", "中文"));
                var language = "中文";
                if (editorPromptMetadata instanceof Map promptMetadata) {
                    language = String.valueOf(promptMetadata.get("language"));
                }

                var mapping = TranslateMapping.mapping(language);
                return new TranslateRequest(content, new TranslateOption(mapping.getTargetLanguage()));
            }
            default -> {
                return null;
            }
        }
    }
}
