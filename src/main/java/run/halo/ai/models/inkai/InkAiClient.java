/*
 * Sends InkAi generation requests as signed HTTP POSTs and exposes the streamed reply as
 * server-sent events. Each typed entry point goes through createStream. That method serializes the
 * body to JSON, points it at the endpoint path for that generation type, signs it with AWS
 * Signature Version 4 and executes it on one shared AmazonHttpClient. Endpoint and region are read
 * from InkAiClientGetter on every request, so settings changes apply to the next call.
 */
package run.halo.ai.models.inkai;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.http.AmazonHttpClient;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.ai.AiResult;
import run.halo.ai.models.inkai.api.BaseRequest;
import run.halo.ai.models.inkai.api.chat.ChatRequest;
import run.halo.ai.models.inkai.api.paraphrase.ParaphraseRequest;
import run.halo.ai.models.inkai.api.translate.TranslateRequest;
import run.halo.ai.models.inkai.response.ErrorHandler;
import run.halo.ai.models.inkai.response.StreamResponseHandler;
import run.halo.app.infra.utils.JsonUtils;

@Component
public class InkAiClient implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(InkAiClient.class);

    /**
     * Filled with the configured endpoint and the generation type, so endpoint E and "chat" give
     * E/api/v1/generation/chat.
     */
    private static final String CHAT_VERSION_URI = "%s/api/v1/generation/%s";

    private final InkAiClientGetter inkAiClientGetter;

    /**
     * One client, and so one connection pool and reaper registration, for every request; shut
     * down when the plugin's components are destroyed.
     */
    private final AmazonHttpClient httpClient = new AmazonHttpClient(new ClientConfiguration());

    public InkAiClient(InkAiClientGetter inkAiClientGetter) {
        this.inkAiClientGetter = inkAiClientGetter;
    }

    Flux<ServerSentEvent<AiResult>> createChatStream(ChatRequest chatInput) {
        return createStream(chatInput, "chat");
    }

    Flux<ServerSentEvent<AiResult>> createParaphraseStream(ParaphraseRequest paraphraseInput) {
        return createStream(paraphraseInput, "paraphrase");
    }

    Flux<ServerSentEvent<AiResult>> createTranslateStream(TranslateRequest translateInput) {
        return createStream(translateInput, "translate");
    }

    Flux<ServerSentEvent<AiResult>> createStream(BaseRequest chatInput, String chatType) {
        // The endpoint must be set before signing, because Signature Version 4 covers the host and
        // path; signing first would produce a signature for the wrong target.
        Request<Void> request = buildChatRequest(chatInput);
        request.setEndpoint(
            URI.create(CHAT_VERSION_URI.formatted(
                inkAiClientGetter.getInkAiConfig().endpoint(),
                chatType))
        );
        awsSigner(request);

        return buildChatResult(doRequest(request));
    }

    Request<Void> buildChatRequest(BaseRequest chatInput) {
        String json = JsonUtils.objectToJson(chatInput);
        var content = new ByteArrayInputStream(json.getBytes());
        var headerMap = new HashMap<String, String>();
        headerMap.put("content-type", "application/json");
        // The service name "lambda" given here is what awsSigner later passes to the signer as the
        // signing service name.
        var request = new DefaultRequest<Void>("lambda");
        request.setHttpMethod(HttpMethodName.POST);
        request.setContent(content);
        request.setHeaders(headerMap);
        return request;
    }

    void awsSigner(Request<Void> request) {
        AWS4Signer signer = new AWS4Signer();
        signer.setRegionName(inkAiClientGetter.getInkAiConfig().region());
        signer.setServiceName(request.getServiceName());
        // A default provider chain is built on each call and reads, among other sources, the
        // aws.accessKeyId, aws.secretKey and aws.sessionToken system properties that InkAiConfig
        // sets, so updated keys take effect on the next signature.
        DefaultAWSCredentialsProviderChain credentialsProvider =
            new DefaultAWSCredentialsProviderChain();
        signer.sign(request, credentialsProvider.getCredentials());
    }

    Flux<String> doRequest(Request<Void> request) {
        // The response handler produces the body as a Flux of strings, and the error handler
        // handles failure responses; getAwsResponse returns the Flux the response handler
        // produced.
        Response<Flux<String>> response = httpClient
            .requestExecutionBuilder()
            .executionContext(new ExecutionContext(true))
            .request(request)
            .errorResponseHandler(new ErrorHandler())
            .execute(new StreamResponseHandler());
        return response.getAwsResponse();
    }

    Flux<ServerSentEvent<AiResult>> buildChatResult(Flux<String> bodyValue) {
        // onTerminateDetach drops upstream references once the stream ends or is cancelled, and a
        // cancel from the subscriber is only logged.
        return bodyValue
            .flatMap(data -> {
                // The literal "[DONE]" marks the end of the stream and becomes a finish result;
                // any other chunk is wrapped as an ok result carrying the raw text.
                if (StringUtils.equals("[DONE]", data)) {
                    return Mono.just(ServerSentEvent.<AiResult>builder(AiResult.finish()).build());
                }
                return Mono.just(ServerSentEvent.<AiResult>builder(AiResult.ok(data)).build());
            })
            .onTerminateDetach()
            .doOnCancel(() -> {
                log.info("Client manually canceled the SSE stream.");
            });
    }

    @Override
    public void close() {
        httpClient.shutdown();
    }
}
