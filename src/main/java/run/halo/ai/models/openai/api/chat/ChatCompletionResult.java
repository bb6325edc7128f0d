package run.halo.ai.models.openai.api.chat;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.util.List;

import lombok.Data;

/**
 * A whole reply, or one chunk of a streamed reply.
 */
@Data
public class ChatCompletionResult {

    /**
     * A closing chunk may carry an empty delta with no content.
     */
    private List<Choice> choices;

    @Data
    public static class Choice {

        /**
         * A streamed chunk carries its text under {@code delta}; both land here.
         */
        @JsonAlias("delta")
        private ChatMessage message;
    }
}
