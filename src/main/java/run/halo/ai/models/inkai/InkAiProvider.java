/*
 * Serves the "inkai" AI provider by converting each assistant request with ChatRequestConverter
 * and streaming it through InkAiClient. The streaming method picks the client entry point from the
 * runtime type of the converted request. The non-streaming method is built on top of it by joining
 * the streamed text.
 */
package run.halo.ai.models.inkai;

import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.ai.AiProvider;
import run.halo.ai.AiResult;
import run.halo.ai.context.AiConfigContext;
import run.halo.ai.context.chat.AiAssistantChatRequestContext;
import run.halo.ai.models.inkai.api.chat.ChatRequest;
import run.halo.ai.models.inkai.api.paraphrase.ParaphraseRequest;
import run.halo.ai.models.inkai.api.translate.TranslateRequest;

@Component
public class InkAiProvider implements AiProvider {
    private final ChatRequestConverter chatRequestConverter;
    private final InkAiClient inkAiClient;

    public InkAiProvider(ChatRequestConverter chatRequestConverter,
        InkAiClient inkAiClient) {
        this.chatRequestConverter = chatRequestConverter;
        this.inkAiClient = inkAiClient;
    }

    @Override
    public Flux<ServerSentEvent<AiResult>> streamChatCompletion(
        AiAssistantChatRequestContext aiAssistantChatRequestContext, AiConfigContext context) {
        var request = chatRequestConverter.convert(aiAssistantChatRequestContext, context);
        // Dispatch follows the concrete request class chosen by the converter: chat, paraphrase
        // and translate each go to their own generation path.
        if (request instanceof ChatRequest chatRequest) {
            return inkAiClient.createChatStream(chatRequest);
        } else if (request instanceof ParaphraseRequest paraphraseRequest) {
            return inkAiClient.createParaphraseStream(paraphraseRequest);
        } else if (request instanceof TranslateRequest translateRequest) {
            return inkAiClient.createTranslateStream(translateRequest);
        }
        return null;
    }

    @Override
    public Mono<String> chatCompletion(AiAssistantChatRequestContext request,
        AiConfigContext context) {
        // Joins the text of every event except chunks equal to "[DONE]" in any letter case; events
        // "Hel" and "lo" give "Hello", and an empty stream gives an empty string.
        return this.streamChatCompletion(request, context)
            .map(ServerSentEvent::data)
            .map(AiResult::getText)
            .filter(s -> !s.equalsIgnoreCase("[DONE]"))
            .collectList()
            .map(list -> String.join("", list));
    }

    @Override
    public String getName() {
        return "inkai";
    }
}
