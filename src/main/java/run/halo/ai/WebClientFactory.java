package run.halo.ai;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Hands out a fresh WebClient builder for each provider client.
 */
@Component
public class WebClientFactory {

    /**
     * fromSupplier calls WebClient.builder on each subscription, so callers never share one
     * mutable builder.
     */
    public Mono<WebClient.Builder> createWebClientBuilder() {
        return Mono.fromSupplier(WebClient::builder);
    }
}
