/*
 * Posts ChatRequest bodies to the chat endpoint of the configured model and turns each reply into
 * either a stream of server-sent AiResult events or a single reply text. Both paths read the
 * config and an access token from ErnieClientGetter and fill CHAT_URL_TEMPLATE with the model name
 * and token. They send the request as JSON and check each response body for an error message
 * before reading it as a ChatResult.
 */
package run.halo.ai.models.ernie;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.ai.AiResult;
import run.halo.ai.models.ernie.api.ErrorResult;
import run.halo.ai.models.ernie.api.chat.ChatRequest;
import run.halo.ai.models.ernie.api.chat.ChatResult;
import run.halo.app.infra.utils.JsonUtils;

@Component
public class ErnieAiClient {
    private static final Logger log = LoggerFactory.getLogger(ErnieAiClient.class);

    /**
     * The first slot takes the model name and the second the access token. For example, model m
     * and token t give a path ending in chat/m?access_token=t.
     */
    public static final String CHAT_URL_TEMPLATE =
        "/rpc/2.0/ai_custom/v1/wenxinworkshop/chat/%s?access_token=%s";

    private final ErnieClientGetter ernieClientGetter;

    /**
     * Sets stream to true on the caller's own request object before it is serialized, so the
     * endpoint replies as an event stream.
     */
    Flux<ServerSentEvent<AiResult>> createChatCompletionStream(ChatRequest request) {
        request.setStream(true);

        // The config is read when the method is called rather than on subscription, so a missing
        // configuration throws here instead of inside the returned Flux.
        var ernieConfig = ernieClientGetter.getErnieConfig();

        return ernieClientGetter.getAccessToken()
            .flatMapMany(accessToken -> {
                // Thrown inside flatMapMany, a blank token ends the Flux with an error before any
                // chat call is made.
                if (StringUtils.isBlank(accessToken)) {
                    throw new IllegalArgumentException("Failed to get access");
                }

                return ernieClientGetter.getErnieClient().post()
                    .uri(CHAT_URL_TEMPLATE.formatted(ernieConfig.chatModel().model(), accessToken))
                    .accept(MediaType.TEXT_EVENT_STREAM)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(JsonUtils.objectToJson(request))
                    .retrieve()
                    .bodyToFlux(String.class)
                    .flatMap(data -> {
                        // Each received chunk is first read as an ErrorResult. A non-blank error
                        // message becomes an AiResult.error event, so the client sees it as data
                        // rather than as a failed stream.
                        var errorResult = JsonUtils.jsonToObject(data, ErrorResult.class);
                        if (StringUtils.isNotBlank(errorResult.getErrorMsg())) {
                            return Mono.just(
                                ServerSentEvent.<AiResult>builder(AiResult.error(
                                    errorResult.getErrorMsg())).build());
                        }

                        // When there is no error message, the same chunk is parsed again as a
                        // ChatResult and its result text is emitted as an AiResult.ok event. After
                        // the last chunk, a single finish event is appended.
                        var chatResult = JsonUtils.jsonToObject(data, ChatResult.class);
                        return Mono.just(ServerSentEvent.<AiResult>builder(
                            AiResult.ok(chatResult.getResult())).build());
                    })
                    .concatWith(Flux.just(
                        ServerSentEvent.<AiResult>builder(AiResult.finish()).build()
                    ))
                    // Add handling for client cancellation
                    .onTerminateDetach()
                    .doOnCancel(() -> log.info("Client manually canceled the SSE stream."));
            });
    }

    /**
     * Unlike the stream path, the stream flag is not set here, so the request is sent as given.
     * The body is read as an error body first, then as a ChatResult mapped to its result text.
     */
    public Mono<String> createChatCompletion(ChatRequest chatRequest) {
        // As in the stream path, missing configuration throws synchronously here, before a Mono is
        // returned.
        var ernieConfig = ernieClientGetter.getErnieConfig();

        return ernieClientGetter.getAccessToken()
            .flatMap(accessToken -> {
                if (StringUtils.isBlank(accessToken)) {
                    throw new IllegalArgumentException("Failed to get access");
                }

                return ernieClientGetter.getErnieClient()
                    .post()
                    .uri(CHAT_URL_TEMPLATE.formatted(ernieConfig.chatModel().model(), accessToken))
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(JsonUtils.objectToJson(chatRequest))
                    .retrieve()
                    .bodyToMono(String.class)
                    .map(data -> {
                        // An error body carries its message on as an error, as it has no result.
                        var errorResult = JsonUtils.jsonToObject(data, ErrorResult.class);
                        // Unlike the stream path, which emits the message as an event, this path
                        // fails the Mono with IllegalStateException.
                        if (StringUtils.isNotBlank(errorResult.getErrorMsg())) {
                            throw new IllegalStateException(errorResult.getErrorMsg());
                        }
                        return JsonUtils.jsonToObject(data, ChatResult.class).getResult();
                    });
            });
    }

    public ErnieAiClient(ErnieClientGetter ernieClientGetter) {
        this.ernieClientGetter = ernieClientGetter;
    }
}
