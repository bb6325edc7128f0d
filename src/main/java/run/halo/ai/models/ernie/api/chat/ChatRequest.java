package run.halo.ai.models.ernie.api.chat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Body of the Ernie chat API; unset values are left out.
 */
@Data
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChatRequest {

    private List<ChatMessage> messages;

    private Double temperature;

    @JsonProperty("top_p")
    private Double topP;

    /**
     * The system prompt goes here, because the message roles have no system value.
     */
    private String system;

    private Boolean stream;
}
