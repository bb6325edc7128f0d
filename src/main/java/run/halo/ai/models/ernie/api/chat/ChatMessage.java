package run.halo.ai.models.ernie.api.chat;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ernie takes the system prompt in ChatRequest.system rather than as a message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChatMessage {

    /**
     * One of the {@link ChatMessageRole} values.
     */
    private String role;

    private String content;
}
