package run.halo.ai;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.ai.context.AiConfigContext;
import run.halo.ai.context.chat.AiAssistantChatRequestContext;

/**
 * A chat service that can answer the editor, chosen by its name in the plugin's settings.
 */
public interface AiProvider {

    /**
     * Streams the reply as events; in the tests the last event carries FINISH_TEXT.
     */
    Flux<ServerSentEvent<AiResult>> streamChatCompletion(AiAssistantChatRequestContext request,
        AiConfigContext context);

    Mono<String> chatCompletion(AiAssistantChatRequestContext request, AiConfigContext context);

    /**
     * Must equal the provider value of the basic settings group for this provider to be picked.
     */
    String getName();
}
