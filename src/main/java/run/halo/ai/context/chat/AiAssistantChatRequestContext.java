package run.halo.ai.context.chat;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * A chat request independent of the provider: system prompt, this turn's messages, earlier turns
 * and parameters that only some providers read.
 */
@Data
@Builder
public class AiAssistantChatRequestContext {

    private String system;

    private List<AiAssistantChatMessage> messages;

    /**
     * Earlier turns, which may be null; the copilot request leaves them unset.
     */
    private List<AiAssistantChatMessage> history;

    /**
     * The copilot request leaves this null.
     */
    private Map<String, Object> extraParams;
}
