package run.halo.ai.context;

import lombok.Builder;
import lombok.Data;

/**
 * Sampling settings of one request; null leaves the provider's default.
 */
@Data
@Builder
public class AiConfigContext {

    /**
     * Passed on unchecked; the provider decides what range is valid.
     */
    private Double temperature;

    private Double topP;
}
