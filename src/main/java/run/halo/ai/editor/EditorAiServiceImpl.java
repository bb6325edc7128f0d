/*
 * Turns editor requests into chat requests and streams the active AI provider's reply as
 * server-sent events. Each method first converts its context with the matching converter, then
 * builds an AiConfigContext and calls streamChatCompletion on the provider fetched at call time.
 * Only the writing assistant maps failures into result events; errors from the autocomplete stream
 * pass through to the subscriber unchanged.
 */
package run.halo.ai.editor;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.ai.AiProviderGetter;
import run.halo.ai.AiResult;
import run.halo.ai.context.AiConfigContext;
import run.halo.ai.context.chat.AiAssistantChatRequestContext;
import run.halo.ai.editor.assistant.EditorAssistantContext;
import run.halo.ai.editor.assistant.EditorAssistantConverter;
import run.halo.ai.editor.copilot.EditorCopilotContext;
import run.halo.ai.editor.copilot.EditorCopilotConverter;

@Slf4j
@Component
@RequiredArgsConstructor
public class EditorAiServiceImpl implements EditorAiService {

    /**
     * Asked for the active provider on every call rather than once at startup.
     */
    private final AiProviderGetter aiProviderGetter;
    private final EditorAssistantConverter assistantConverter;
    private final EditorCopilotConverter copilotConverter;

    @Override
    public Flux<ServerSentEvent<AiResult>> writingAssistant(
        EditorAssistantContext assistantContext
    ) {
        AiAssistantChatRequestContext chatRequest = assistantConverter.convert(assistantContext);
        // The writing assistant runs at a fixed low temperature of 0.2; every other config value
        // is left at the builder default.
        AiConfigContext aiConfigContext = AiConfigContext.builder()
            .temperature(0.2)
            .build();

        // onErrorResume swaps the failed stream for at most one event, so the client gets a single
        // result and the stream then completes.
        return aiProviderGetter.getActiveAiProvider()
            .streamChatCompletion(chatRequest, aiConfigContext)
            .onErrorResume(throwable -> {
                log.error("Error occurred while generating ai result", throwable);
                // An HTTP error reply from the provider becomes one event carrying its numeric
                // status and reason phrase, for example 429 with its status text.
                if (throwable instanceof WebClientResponseException webClientResponseException) {
                    return Mono.just(ServerSentEvent.builder(
                        AiResult.builder()
                            .status(webClientResponseException.getStatusCode().value())
                            .text(webClientResponseException.getStatusText())
                            .build()
                    ).build());
                }
                // A request that failed before any reply arrived becomes an error result holding
                // the exception message.
                if (throwable instanceof WebClientRequestException webClientRequestException) {
                    return Mono.just(ServerSentEvent.builder(
                        AiResult.error(webClientRequestException.getMessage())
                    ).build());
                }
                // An IllegalArgumentException is delivered as an ok result whose text is the
                // exception message.
                if (throwable instanceof IllegalArgumentException illegalArgumentException) {
                    return Mono.just(ServerSentEvent.builder(
                        AiResult.ok(illegalArgumentException.getMessage())
                    ).build());
                }
                // Any other failure is rethrown and ends the stream with that error.
                return Mono.error(throwable);
            });
    }

    @Override
    public Flux<ServerSentEvent<AiResult>> copilotAutoComplete(EditorCopilotContext request) {
        AiAssistantChatRequestContext chatRequest = copilotConverter.convert(request);
        // Autocomplete uses an all-default config and has no error mapping.
        AiConfigContext aiConfigContext = AiConfigContext.builder().build();

        return aiProviderGetter.getActiveAiProvider()
            .streamChatCompletion(chatRequest, aiConfigContext);
    }
}
