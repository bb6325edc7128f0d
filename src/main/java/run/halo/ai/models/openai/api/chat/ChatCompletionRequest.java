package run.halo.ai.models.openai.api.chat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Body of the chat completions API; unset values are left out.
 */
@Data
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChatCompletionRequest {

    private String model;

    private List<ChatMessage> messages;

    private Double temperature;

    @JsonProperty("top_p")
    private Double topP;

    /**
     * Null drops the field. chatCompletion sends false and streaming sends true, as the tests
     * check.
     */
    private Boolean stream;
}
