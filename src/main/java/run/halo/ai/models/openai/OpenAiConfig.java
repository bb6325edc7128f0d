package run.halo.ai.models.openai;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenAI 配置属性。
 */
public record OpenAiConfig(String token, String baseUrl, ModelGroup modelGroup) {

    private static final Logger log = LoggerFactory.getLogger(OpenAiConfig.class);

    /**
     * 默认 OpenAI URL 地址。
     */
    public static final String DEFAULT_OPEN_AI_API_URL = "https://api.openai.com";

    /**
     * 构造函数。
     *
     * @param token OpenAI token
     * @param baseUrl OpenAI BaseUrl 地址
     * @param modelGroup 模型组
     */
    public OpenAiConfig {
        // A blank token only logs a warning, so requests may still go out with an empty bearer
        // token.
        if (StringUtils.isBlank(token)) {
            log.warn("OpenAI token is blank, please check your configuration");
        }
        // A blank base URL falls back to the public OpenAI endpoint.
        if (StringUtils.isBlank(baseUrl)) {
            baseUrl = DEFAULT_OPEN_AI_API_URL;
        }
    }

    public record ModelGroup(String type, String model) {

    }
}
