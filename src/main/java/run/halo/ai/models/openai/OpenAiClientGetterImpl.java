/*
 * Keeps the current OpenAI settings, and a WebClient built from them, refreshed whenever the
 * plugin configuration changes. The event listener fetches the "openai" settings group and stores
 * it. It then builds a WebClient with that base URL and bearer token and stores it as well, and
 * both getters read these references. Until the first refresh succeeds, both getters throw
 * ServerWebInputException.
 */
package run.halo.ai.models.openai;

import java.util.concurrent.atomic.AtomicReference;

import lombok.AllArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ServerWebInputException;

import run.halo.ai.WebClientFactory;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.ReactiveSettingFetcher;

/**
 * OpenAI WebClient 单例获取类。
 */
@Component
@AllArgsConstructor
public class OpenAiClientGetterImpl implements OpenAiClientGetter {

    /**
     * Atomic references let the async listener thread publish new values that request threads read
     * without locking.
     */
    private final AtomicReference<WebClient> webClientRef = new AtomicReference<>();

    private final AtomicReference<OpenAiConfig> openAiConfigRef = new AtomicReference<>();

    private final WebClientFactory webClientFactory;

    private final ReactiveSettingFetcher reactiveSettingFetcher;

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        // Runs on an async executor and blocks until the settings are fetched and the client is
        // built. If the fetch completes empty, both references keep their previous values.
        reactiveSettingFetcher
            .fetch("openai", OpenAiConfig.class)
            .doOnNext(openAiConfigRef::set)
            .flatMap(openAiConfig -> webClientFactory
                .createWebClientBuilder()
                .map(builder -> builder
                    .baseUrl(openAiConfig.baseUrl())
                    .defaultHeader("Authorization", "Bearer " + openAiConfig.token())
                    .build()))
            .doOnNext(webClientRef::set)
            .block();
    }

    @Override
    public WebClient getOpenAiClient() {
        var webClient = webClientRef.get();
        if (webClient == null) {
            throw new ServerWebInputException("请先配置 OpenAI 信息。");
        }
        return webClient;
    }

    @Override
    public OpenAiConfig getOpenAiConfig() {
        var openAiConfig = openAiConfigRef.get();
        if (openAiConfig == null) {
            throw new ServerWebInputException("请先配置 OpenAI 信息。");
        }
        return openAiConfig;
    }
}
