/*
 * Fetches an Ernie access token with one client-credentials POST to the token path on the given
 * host, sending the key and secret as query parameters.
 */
package run.halo.ai.models.ernie;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Gets an Ernie access token by the OAuth client-credentials call on the chat host.
 */
public class TokenUtil {

    public static final String TOKEN_PATH = "/oauth/2.0/token";

    public static Mono<String> getAccessToken(String baseUrl, String apiKey, String apiSecret) {
        // A new client is built per call. An error status fails the Mono, and a body without
        // access_token gives empty text instead of an error.
        return WebClient.create(baseUrl)
            .post()
            .uri(uriBuilder -> uriBuilder.path(TOKEN_PATH)
                .queryParam("grant_type", "client_credentials")
                .queryParam("client_id", apiKey)
                .queryParam("client_secret", apiSecret)
                .build())
            .retrieve()
            .bodyToMono(JsonNode.class)
            .map(jsonNode -> jsonNode.path("access_token").asText());
    }
}
