package run.halo.ai.models.openai;

import org.springframework.web.reactive.function.client.WebClient;

/**
 * Supplies the configured client and settings; both are expected to throw until configured.
 */
public interface OpenAiClientGetter {

    /**
     * 获取 OpenAI client。
     *
     * @return {@link WebClient}
     */
    WebClient getOpenAiClient();

    /**
     * 获取 OpenAI 配置。
     *
     * @return {@link OpenAiConfig}
     */
    OpenAiConfig getOpenAiConfig();
}
