/*
 * Holds the ernie connection settings and the chosen chat model, as read from the plugin settings.
 * The compact constructor only logs a warning for a blank key or secret. A blank base URL is
 * replaced with DEFAULT_API_URL.
 */
package run.halo.ai.models.ernie;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record ErnieConfig(
    String apiKey,
    String apiSecret,
    String baseUrl,
    ChatModel chatModel
) {

    private static final Logger log = LoggerFactory.getLogger(ErnieConfig.class);

    public static final String DEFAULT_API_URL = "https://aip.baidubce.com";

    public ErnieConfig {
        if (StringUtils.isBlank(apiKey)) {
            log.warn("Ernie api key is blank, please check your configuration");
        }
        if (StringUtils.isBlank(apiSecret)) {
            log.warn("Ernie api secret is blank, please check your configuration");
        }
        // For example, a null or whitespace-only baseUrl becomes DEFAULT_API_URL before the record
        // fields are assigned.
        if (StringUtils.isBlank(baseUrl)) {
            baseUrl = DEFAULT_API_URL;
        }
    }

    /**
     * The model value fills the first slot of the chat URL template in ErnieAiClient.
     */
    public record ChatModel(
        String type,
        String model
    ) {
    }
}
