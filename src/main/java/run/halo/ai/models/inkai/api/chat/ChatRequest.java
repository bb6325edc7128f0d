package run.halo.ai.models.inkai.api.chat;

import java.util.List;

import run.halo.ai.models.inkai.api.BaseRequest;
import run.halo.ai.models.inkai.api.ChatHistory;

/**
 * Chat body: the instruction, the text it works on (may be null) and the earlier turns.
 */
public record ChatRequest(String prompt, String text, List<ChatHistory> history)
    implements BaseRequest {
}
