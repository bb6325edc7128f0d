/*
 * Sends chat completion requests to an OpenAI-compatible endpoint through the WebClient from
 * OpenAiClientGetter, in streaming or single-reply form. Both paths set the stream flag on the
 * caller's request before serializing it. The streaming path turns each server-sent data string
 * into an AiResult event: content becomes an ok result, while the "[DONE]" marker, a non-blank
 * finish reason or empty choices become a finish result. The single-reply path returns the first
 * choice's message content.
 */
package run.halo.ai.models.openai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.ai.AiResult;
import run.halo.ai.models.openai.api.chat.ChatCompletionRequest;
import run.halo.ai.models.openai.api.chat.ChatCompletionResult;
import run.halo.app.infra.utils.JsonUtils;

@Component
@AllArgsConstructor
public class OpenAiClient {

    private static final Logger log = LoggerFactory.getLogger(OpenAiClient.class);

    /**
     * Appended to the base URL that OpenAiClientGetterImpl sets on the WebClient.
     */
    public static final String CHAT_COMPLETION_PATH = "/v1/chat/completions";

    private final OpenAiClientGetter openAiClientGetter;

    /**
     * One event is emitted per SSE data string. A non-2xx status from retrieve, or a JSON parse
     * failure, ends the Flux with an error.
     */
    Flux<ServerSentEvent<AiResult>> createChatCompletionStream(ChatCompletionRequest request) {
        request.setStream(true);
        return openAiClientGetter
            .getOpenAiClient()
            .post()
            .uri(CHAT_COMPLETION_PATH)
            .accept(MediaType.TEXT_EVENT_STREAM)
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(JsonUtils.objectToJson(request))
            .retrieve()
            .bodyToFlux(String.class)
            .map(data -> {
                // The literal marker is not JSON, so it must be caught before parsing.
                if (StringUtils.isNotBlank(data) && data.equals("[DONE]")) {
                    return finishedResult();
                }
                var jsonNode = convertToJsonNode(data);
                // The finish reason is read from the tree before full mapping. A missing path
                // yields a missing node, whose textValue is null.
                var finishReason = jsonNode.at("/choices/0/finish_reason").textValue();
                if (isFinished(finishReason)) {
                    return finishedResult();
                }
                var chatCompletionResult = JsonUtils.jsonToObject(data, ChatCompletionResult.class);
                var choices = chatCompletionResult.getChoices();
                if (CollectionUtils.isEmpty(choices)) {
                    return finishedResult();
                }
                var choice = choices.get(0);
                // A chunk with no message or empty content still emits an ok event with empty
                // text, so the stream continues rather than ending.
                if (Objects.isNull(choice.getMessage()) || StringUtils.isEmpty(choice.getMessage().getContent())) {
                    return ServerSentEvent.builder(AiResult.ok("")).build();
                }
                return ServerSentEvent.<AiResult>builder(AiResult.ok(choice.getMessage().getContent())).build();
            })
            .onTerminateDetach()
            .doOnCancel(() -> log.info("Client manually canceled the SSE stream."));
    }

    public Mono<String> createChatCompletion(ChatCompletionRequest chatRequest) {
        chatRequest.setStream(false);
        return openAiClientGetter
            .getOpenAiClient()
            .post()
            .uri(CHAT_COMPLETION_PATH)
            .accept(MediaType.APPLICATION_JSON)
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(JsonUtils.objectToJson(chatRequest))
            .retrieve()
            .bodyToMono(ChatCompletionResult.class)
            .map(ChatCompletionResult::getChoices)
            .map(
                choices -> {
                    // An empty choices list yields an empty string rather than an empty Mono.
                    if (CollectionUtils.isEmpty(choices)) {
                        return "";
                    }
                    return choices.get(0).getMessage().getContent();
                });
    }

    /**
     * Wraps Jackson's checked exception so it can be thrown inside the map lambda, where it
     * becomes an error signal on the Flux.
     */
    private static JsonNode convertToJsonNode(String data) {
        try {
            return JsonUtils.mapper().readTree(data);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to convert data to JsonNode.", e);
        }
    }

    /**
     * True for any non-blank reason, for example "stop" or "length". A null or blank reason keeps
     * the stream going.
     */
    private boolean isFinished(String finishReason) {
        return FinishReason.STOP.name().equalsIgnoreCase(finishReason)
            || StringUtils.isNotBlank(finishReason);
    }

    private static ServerSentEvent<AiResult> finishedResult() {
        return ServerSentEvent.<AiResult>builder(AiResult.finish()).build();
    }

    /**
     * Known finish reasons; only STOP is referenced in this class.
     */
    enum FinishReason {
        STOP,
        CONTENT_FILTER,
        TOOL_CALLS,
        FUNCTION_CALL
    }
}
