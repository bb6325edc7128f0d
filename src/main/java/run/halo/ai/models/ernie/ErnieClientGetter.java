/*
 * Supplies the WebClient, settings and access token that ErnieAiClient uses for each chat call.
 */
package run.halo.ai.models.ernie;

import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public interface ErnieClientGetter {

    WebClient getErnieClient();

    ErnieConfig getErnieConfig();

    Mono<String> getAccessToken();
}
