/*
 * Builds an OpenAI chat completion request from an assistant chat context. Messages are ordered as
 * the system prompt, then the history, then the current messages, each mapped to an OpenAI role
 * string. The model name comes from the configured model group. Top-p and temperature are copied
 * from the optional config only when present.
 */
package run.halo.ai.models.openai;

import java.util.ArrayList;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import run.halo.ai.RequestConverter;
import run.halo.ai.context.AiConfigContext;
import run.halo.ai.context.chat.AiAssistantChatMessage;
import run.halo.ai.context.chat.AiAssistantChatRequestContext;
import run.halo.ai.models.openai.api.chat.ChatCompletionRequest;
import run.halo.ai.models.openai.api.chat.ChatMessage;
import run.halo.ai.models.openai.api.chat.ChatMessageRole;

@Component
@AllArgsConstructor
public class ChatCompletionRequestConverter implements RequestConverter<AiAssistantChatRequestContext, AiConfigContext, ChatCompletionRequest> {

    private final OpenAiClientGetter openAiClientGetter;

    @Override
    public ChatCompletionRequest convert(AiAssistantChatRequestContext source, AiConfigContext config) {
        var messages = new ArrayList<ChatMessage>();
        // A blank system prompt is skipped rather than sent as an empty system message.
        if (StringUtils.isNotBlank(source.getSystem())) {
            messages.add(new ChatMessage(ChatMessageRole.SYSTEM.value(), source.getSystem()));
        }
        if (!CollectionUtils.isEmpty(source.getHistory())) {
            messages.addAll(source
                .getHistory()
                .stream()
                .map(this::convertChatMessage)
                .toList());
        }
        // The current messages are streamed without a null check, so the context must supply a
        // list. An empty list is fine.
        var userMessages = source
            .getMessages()
            .stream()
            .map(this::convertChatMessage)
            .toList();
        messages.addAll(userMessages);
        // The model lookup throws ServerWebInputException if the OpenAI settings have not been
        // loaded yet.
        var chatBuilder = ChatCompletionRequest.builder()
            .model(openAiClientGetter.getOpenAiConfig().modelGroup().model())
            .messages(messages);
        // A null config, or a null parameter inside it, leaves that field unset on the builder.
        Optional.ofNullable(config)
            .ifPresent(c -> {
                Optional.ofNullable(c.getTopP()).ifPresent(chatBuilder::topP);
                Optional.ofNullable(c.getTemperature()).ifPresent(chatBuilder::temperature);
            });
        return chatBuilder.build();
    }

    private ChatMessage convertChatMessage(AiAssistantChatMessage source) {
        ChatMessage message;
        // A role other than system, user or assistant reaches the default branch and throws
        // IllegalArgumentException. A null role fails with a NullPointerException from the switch
        // itself.
        switch (source.getRole()) {
            case SYSTEM -> message = new ChatMessage(ChatMessageRole.SYSTEM.value(), source.getMessage());
            case USER -> message = new ChatMessage(ChatMessageRole.USER.value(), source.getMessage());
            case ASSISTANT -> message = new ChatMessage(ChatMessageRole.ASSISTANT.value(), source.getMessage());
            default -> throw new IllegalArgumentException("Unsupported AiAssistantChatMessageRole: " + source.getRole());
        }
        return message;
    }
}
