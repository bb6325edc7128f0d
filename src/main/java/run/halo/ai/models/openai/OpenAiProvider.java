/*
 * Registers OpenAI as the AI provider named "openai". Both entry points convert the assistant chat
 * context through ChatCompletionRequestConverter. They then delegate to OpenAiClient for either an
 * SSE stream of AiResult events or a single reply string.
 */
package run.halo.ai.models.openai;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.ai.AiProvider;
import run.halo.ai.AiResult;
import run.halo.ai.context.AiConfigContext;
import run.halo.ai.context.chat.AiAssistantChatRequestContext;

@Component
@RequiredArgsConstructor
public class OpenAiProvider implements AiProvider {

    private static final Logger log = LoggerFactory.getLogger(OpenAiProvider.class);
    private final ChatCompletionRequestConverter chatRequestConverter;
    private final OpenAiClient openAiClient;

    @Override
    public Flux<ServerSentEvent<AiResult>> streamChatCompletion(AiAssistantChatRequestContext request,
                                                                AiConfigContext context) {
        // Conversion runs eagerly at call time, so missing OpenAI settings throw here rather than
        // arriving as a stream error.
        var chatRequest = chatRequestConverter.convert(request, context);
        return openAiClient.createChatCompletionStream(chatRequest);
    }

    @Override
    public Mono<String> chatCompletion(AiAssistantChatRequestContext request, AiConfigContext context) {
        var chatRequest = chatRequestConverter.convert(request, context);
        return openAiClient.createChatCompletion(chatRequest);
    }

    @Override
    public String getName() {
        // Same string as the settings group that OpenAiClientGetterImpl fetches.
        return "openai";
    }
}
