/*
 * Exposes the ernie chat backend as an AiProvider. The streaming method and the single-reply
 * method both convert the incoming request context and config with ChatRequestConverter, then pass
 * the resulting ChatRequest to ErnieAiClient.
 */
package run.halo.ai.models.ernie;

import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.ai.AiProvider;
import run.halo.ai.AiResult;
import run.halo.ai.context.AiConfigContext;
import run.halo.ai.context.chat.AiAssistantChatRequestContext;

@Component
public class ErnieAiProvider implements AiProvider {

    private final ChatRequestConverter requestConverter;
    private final ErnieAiClient ernieAiClient;

    @Override
    public Flux<ServerSentEvent<AiResult>> streamChatCompletion(
        AiAssistantChatRequestContext request, AiConfigContext context) {
        // Conversion runs eagerly, so an unsupported message role throws before any Flux is
        // returned.
        var chatRequest = requestConverter.convert(request, context);
        return ernieAiClient.createChatCompletionStream(chatRequest);
    }

    @Override
    public Mono<String> chatCompletion(AiAssistantChatRequestContext request,
        AiConfigContext context) {
        // Here the request keeps whatever stream flag the converter left, because only the stream
        // path sets it.
        var chatRequest = requestConverter.convert(request, context);
        return ernieAiClient.createChatCompletion(chatRequest);
    }

    @Override
    public String getName() {
        // Same key as the settings group that ErnieClientGetterImpl fetches.
        return "ernie";
    }

    public ErnieAiProvider(ChatRequestConverter requestConverter,
        ErnieAiClient ernieAiClient) {
        this.requestConverter = requestConverter;
        this.ernieAiClient = ernieAiClient;
    }
}
