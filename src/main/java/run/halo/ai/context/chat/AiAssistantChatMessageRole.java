/*
 * Who speaks a message in a provider-independent chat request.
 */
package run.halo.ai.context.chat;

public enum AiAssistantChatMessageRole {
    SYSTEM,
    USER,
    ASSISTANT
}
