/*
 * Exposes two POST routes that read the JSON body into an assistant or copilot request and pass it
 * to EditorAiService. Each route streams the resulting AiResult events back as text/event-stream.
 * Both routes share stream, so they differ only in path, body type and service method.
 */
package run.halo.ai.editor;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.ai.AiResult;
import run.halo.ai.editor.assistant.EditorAssistantContext;
import run.halo.ai.editor.copilot.EditorCopilotContext;
import run.halo.app.core.extension.endpoint.CustomEndpoint;

/**
 * Serves the writing assistant and the copilot as server-sent event streams.
 */
@Component
@RequiredArgsConstructor
public class EditorAiEndpoint implements CustomEndpoint {

    private final EditorAiService editorAiService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // A body that fails to parse ends the route with an error before the service is called.
        return RouterFunctions.route()
            .POST("/ai/editor/assistant", request -> request
                .bodyToMono(EditorAssistantContext.class)
                .flatMap(context -> stream(editorAiService.writingAssistant(context))))
            .POST("/ai/editor/copilot", request -> request
                .bodyToMono(EditorCopilotContext.class)
                .flatMap(context -> stream(editorAiService.copilotAutoComplete(context))))
            .build();
    }

    /**
     * Sets the event-stream content type and lets the codec write each ServerSentEvent as it
     * arrives, so the response begins before the provider has finished.
     */
    private static Mono<ServerResponse> stream(Flux<ServerSentEvent<AiResult>> events) {
        return ServerResponse.ok()
            .contentType(MediaType.TEXT_EVENT_STREAM)
            .body(BodyInserters.fromServerSentEvents(events));
    }
}
