/*
 * One message of a provider-independent chat: who speaks and the text.
 */
package run.halo.ai.context.chat;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class AiAssistantChatMessage {

    private AiAssistantChatMessageRole role;

    private String message;
}
