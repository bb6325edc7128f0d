package run.halo.ai.models.ernie.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Token usage of a plugin.
 */
@Data
public class PluginUsage {
    /**
     * Plugin name. The counts map from snake_case JSON fields and stay null when a field is
     * absent.
     */
    String name;
    /**
     * Parse tokens count.
     */
    @JsonProperty("parse_tokens")
    Integer parseTokens;
    /**
     * Abstract tokens count.
     */
    @JsonProperty("abstract_tokens")
    Integer abstractTokens;
    /**
     * Search tokens count.
     */
    @JsonProperty("search_tokens")
    Integer searchTokens;
    /**
     * Total tokens count.
     */
    @JsonProperty("total_tokens")
    Integer totalTokens;
}
