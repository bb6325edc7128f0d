package run.halo.ai.context.chat;

/**
 * Turns a request of one kind into a provider-independent chat request.
 */
public interface AiAssistantChatConverter<T> {

    /**
     * Builds a new request on each call; the copilot sets system and messages.
     */
    AiAssistantChatRequestContext convert(T source);
}
