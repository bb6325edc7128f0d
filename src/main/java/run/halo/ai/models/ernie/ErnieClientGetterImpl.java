/*
 * Holds the current ernie settings and a WebClient built from their base URL, and refreshes both
 * when a plugin configuration update event fires. Both are kept in atomic references, so readers
 * see either the old value or the new one. Until the first event has stored them, every getter
 * throws ServerWebInputException. Each access token request goes through TokenUtil with the stored
 * base URL, key and secret.
 */
package run.halo.ai.models.ernie;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.ai.WebClientFactory;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.ReactiveSettingFetcher;

@Component
public class ErnieClientGetterImpl implements ErnieClientGetter {

    private final AtomicReference<WebClient> webClientRef = new AtomicReference<>();
    private final AtomicReference<ErnieConfig> ernieConfigRef = new AtomicReference<>();

    private final WebClientFactory webClientFactory;

    private final ReactiveSettingFetcher reactiveSettingFetcher;

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        // Runs asynchronously and blocks that worker thread until done. The config is stored as
        // soon as it is fetched, and the client only after it is built from that config's baseUrl.
        // If the fetch emits nothing, neither reference changes.
        reactiveSettingFetcher.fetch("ernie", ErnieConfig.class)
            .doOnNext(ernieConfigRef::set)
            .flatMap(ernieConfig -> webClientFactory.createWebClientBuilder()
                .map(builder -> builder.baseUrl(ernieConfig.baseUrl()).build()))
            .doOnNext(webClientRef::set)
            .block();
    }

    @Override
    public WebClient getErnieClient() {
        var webClient = webClientRef.get();
        // Null means no update event has stored a client yet.
        if (null == webClient) {
            throw new ServerWebInputException("请先配置文心一言信息。");
        }
        return webClient;
    }

    @Override
    public ErnieConfig getErnieConfig() {
        var ernieConfig = ernieConfigRef.get();
        if (null == ernieConfig) {
            throw new ServerWebInputException("请先配置文心一言信息。");
        }
        return ernieConfig;
    }

    @Override
    public Mono<String> getAccessToken() {
        var ernieConfig = ernieConfigRef.get();
        if (null == ernieConfig) {
            throw new ServerWebInputException("请先配置文心一言信息。");
        }
        // Uses the stored config rather than the WebClient, so the token call goes straight to the
        // config's base URL.
        return TokenUtil.getAccessToken(ernieConfig.baseUrl(), ernieConfig.apiKey(), ernieConfig.apiSecret());
    }

    public ErnieClientGetterImpl(WebClientFactory webClientFactory,
        ReactiveSettingFetcher reactiveSettingFetcher) {
        this.webClientFactory = webClientFactory;
        this.reactiveSettingFetcher = reactiveSettingFetcher;
    }
}
