/*
 * Role strings of an Ernie chat message; Ernie takes the system prompt as a separate request
 * field.
 */
package run.halo.ai.models.ernie.api.chat;

public enum ChatMessageRole {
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
