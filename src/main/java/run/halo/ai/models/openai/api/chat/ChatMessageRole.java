/*
 * Role strings written into an OpenAI-style chat message; value gives the lowercase wire form.
 */
package run.halo.ai.models.openai.api.chat;

public enum ChatMessageRole {
    SYSTEM("system"),
    USER("user"),
    ASSISTANT("assistant");

    private final String value;

    ChatMessageRole(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
