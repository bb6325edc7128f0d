package run.halo.ai.models.ernie.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Error body of the Ernie API; both fields are absent from a normal answer.
 */
@Data
public class ErrorResult {

    /**
     * Boxed so that an absent code reads as null, not zero.
     */
    @JsonProperty("error_code")
    private Integer errorCode;

    @JsonProperty("error_msg")
    private String errorMsg;
}
