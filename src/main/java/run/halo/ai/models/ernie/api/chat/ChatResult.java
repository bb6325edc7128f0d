package run.halo.ai.models.ernie.api.chat;

import lombok.Data;

/**
 * A whole reply, or one chunk of a streamed reply.
 */
@Data
public class ChatResult {

    /**
     * In a streamed reply each chunk holds only its new text, as in the tests.
     */
    private String result;
}
