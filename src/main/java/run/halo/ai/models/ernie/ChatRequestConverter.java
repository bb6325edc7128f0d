/*
 * Turns a chat request context and optional model settings into a ChatRequest for the chat
 * endpoint. History messages come first, then the current messages, and each becomes a user or
 * assistant ChatMessage. Top-p and temperature are copied only when they are set. The system
 * prompt is passed through unchanged.
 */
package run.halo.ai.models.ernie;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

import run.halo.ai.RequestConverter;
import run.halo.ai.context.AiConfigContext;
import run.halo.ai.context.chat.AiAssistantChatMessage;
import run.halo.ai.context.chat.AiAssistantChatRequestContext;
import run.halo.ai.models.ernie.api.chat.ChatMessage;
import run.halo.ai.models.ernie.api.chat.ChatMessageRole;
import run.halo.ai.models.ernie.api.chat.ChatRequest;

@Component
public class ChatRequestConverter implements
    RequestConverter<AiAssistantChatRequestContext, AiConfigContext, ChatRequest> {

    @Override
    public ChatRequest convert(AiAssistantChatRequestContext source, AiConfigContext config) {
        // A null history is treated as an empty list, so the stream concatenation below can still
        // run.
        List<AiAssistantChatMessage> history = Optional.ofNullable(source.getHistory())
            .orElse(Collections.emptyList());

        // Order matters: history first, then current messages. For example, two history entries
        // and one new message give a three-element list with the new message last.
        var messages = Stream.of(history, source.getMessages())
            .flatMap(Collection::stream)
            .map(this::convertChatMessage)
            .toList();

        var chatBuilder = ChatRequest.builder()
            .messages(messages);

        // A null config, or a null value inside it, leaves that builder field unset.
        Optional.ofNullable(config).ifPresent(c -> {
            Optional.ofNullable(c.getTopP()).ifPresent(chatBuilder::topP);
            Optional.ofNullable(c.getTemperature()).ifPresent(chatBuilder::temperature);
        });

        return chatBuilder.system(source.getSystem())
            .build();
    }

    private ChatMessage convertChatMessage(AiAssistantChatMessage source) {
        final ChatMessage message;
        // Only USER and ASSISTANT map; any other role throws IllegalArgumentException, which
        // aborts the whole convert call.
        switch (source.getRole()) {
            case USER -> message =
                new ChatMessage(ChatMessageRole.USER.value(), source.getMessage());
            case ASSISTANT -> message =
                new ChatMessage(ChatMessageRole.ASSISTANT.value(), source.getMessage());
            default -> throw new IllegalArgumentException(
                "Unsupported AiAssistantChatMessageRole: " + source.getRole());
        }
        return message;
    }
}
