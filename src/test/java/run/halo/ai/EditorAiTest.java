/*
 * Runs the plugin end to end. Each test writes settings pointing at a local FakeApi and registers
 * canned answers per path. It then drives EditorAiService directly, or over HTTP through HaloHost,
 * and checks both the events returned and the requests FakeApi recorded. Settings live in
 * settings.json under the temp directory. Rewriting that file and publishing
 * PluginConfigUpdatedEvent is how a test switches provider or values mid-test. Answers are
 * registered before the call that needs them, and recorded requests are read after texts or
 * results has drained the stream.
 */
package run.halo.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static run.halo.ai.FakeApi.plugin;
import static run.halo.ai.FakeApi.results;
import static run.halo.ai.FakeApi.settings;
import static run.halo.ai.FakeApi.texts;

import com.amazonaws.http.IdleConnectionReaper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.web.reactive.function.client.WebClient;

import run.halo.ai.context.AiConfigContext;
import run.halo.ai.context.chat.AiAssistantChatMessage;
import run.halo.ai.context.chat.AiAssistantChatMessageRole;
import run.halo.ai.context.chat.AiAssistantChatRequestContext;
import run.halo.ai.editor.EditorAiService;
import run.halo.ai.editor.assistant.EditorAssistantContext;
import run.halo.ai.editor.assistant.EditorAssistantHistoryMessage;
import run.halo.ai.editor.assistant.EditorAssistantMessageRole;
import run.halo.ai.editor.assistant.EditorAssistantPrompt;
import run.halo.ai.editor.copilot.EditorCopilotContext;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.stub.HaloHost;

class EditorAiTest {

    private static final String JSON = "application/json";

    private static final String SSE = "text/event-stream";

    /**
     * Chat path of the OpenAI-style provider.
     */
    private static final String CHAT = "/v1/chat/completions";

    /**
     * Prefix of the Ernie chat path; the model name follows it, as the copilot test asserts.
     */
    private static final String ERNIE_CHAT = "/rpc/2.0/ai_custom/v1/wenxinworkshop/chat/";

    /**
     * A fresh directory per test, holding the settings.json the plugin reads.
     */
    @TempDir
    Path dir;

    /**
     * Builds one streamed OpenAI-style frame with the text under delta. delta("Dear") yields a
     * data line with "content":"Dear", then the blank line that ends the event. The text is pasted
     * in unescaped, so it must hold no quote or backslash.
     */
    private static String delta(String content) {
        return "data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"" + content
            + "\"},\"finish_reason\":null}]}\n\n";
    }

    /**
     * Builds a writing-assistant request; a null selection or metadata leaves that field unset.
     */
    private static EditorAssistantContext assistant(EditorAssistantPrompt type, String selection,
        Map<String, String> metadata) {
        var context = new EditorAssistantContext();
        context.setType(type);
        context.setSelectionText(selection);
        context.setPromptMetadata(metadata);
        return context;
    }

    /**
     * Uses exchangeToMono rather than retrieve, so a 4xx answer comes back as an entity with its
     * body instead of an error.
     */
    private static ResponseEntity<String> post(int port, String path, String body) {
        return WebClient.create("http://127.0.0.1:" + port).post().uri(path)
            .contentType(MediaType.APPLICATION_JSON).bodyValue(body)
            .exchangeToMono(response -> response.toEntity(String.class)).block();
    }

    @Test
    void writingAssistantFirstTurnFillsTheActionAndStreamsOpenAiChunks() throws Exception {
        // Resources close in reverse order: the plugin first, then the api.
        try (var api = new FakeApi(); var plugin = plugin(dir, settings("openai", api.url()))) {
            // Two text chunks, a stop chunk with an empty delta, then the upstream terminator.
            api.answer(CHAT, 200, SSE, delta("Dear"), delta(" sir"),
                "data: {\"choices\":[{\"index\":0,\"delta\":{},\"finish_reason\":\"stop\"}]}\n\n",
                "data: [DONE]\n\n");
            // Port 0 lets the host pick a free port, so the route is reached over real HTTP.
            var server = HaloHost.serve(plugin, 0);
            try {
                var events = WebClient.create("http://127.0.0.1:" + server.port()).post()
                    .uri("/ai/editor/assistant").contentType(MediaType.APPLICATION_JSON)
                    .bodyValue("{\"type\":\"CHANGE_TONE\",\"selectionText\":\"hi there\","
                        + "\"promptMetadata\":{\"tone\":\"正式\"}}")
                    .retrieve()
                    .bodyToFlux(new ParameterizedTypeReference<ServerSentEvent<AiResult>>() {
                    });
                // The text pieces keep their order, and this stream ends with [DONE] twice.
                assertEquals(List.of("Dear", " sir", "[DONE]", "[DONE]"), texts(events));
            } finally {
                // Disposed in finally so the port is freed even when an assertion fails.
                server.disposeNow();
            }
            // The request recorded for the chat path, read after the stream has been drained.
            var call = api.call(CHAT);
            // The key from the settings is sent as a bearer token.
            assertEquals("Bearer tkn", call.headers().getFirst("Authorization"));
            var body = call.json();
            assertEquals("m1", body.path("model").asText());
            assertTrue(body.path("stream").asBoolean());
            // The temperature 0.2 from the settings is sent as given.
            assertEquals(0.2, body.path("temperature").asDouble());
            var messages = body.path("messages");
            // A first turn with no history has four messages: the system prompt, the action's user
            // and assistant pair, and the selected text.
            assertEquals(4, messages.size());
            assertEquals("system", messages.get(0).path("role").asText());
            assertEquals(EditorAssistantPrompt.SYSTEM_PROMPT, messages.get(0).path("content").asText());
            // The action is sent as a user instruction followed by a prefilled assistant reply.
            // Both must name the formal tone (正式语气), filled from the tone metadata 正式.
            assertEquals(List.of("user", "assistant", "user"),
                List.of(messages.get(1).path("role").asText(), messages.get(2).path("role").asText(),
                    messages.get(3).path("role").asText()));
            assertTrue(messages.get(1).path("content").asText().contains("正式语气"));
            assertTrue(messages.get(2).path("content").asText().contains("正式语气"));
            // The selection goes alone as the last user message.
            assertEquals("hi there", messages.get(3).path("content").asText());
            // No ${...} placeholder may survive anywhere in the body.
            assertFalse(call.body().contains("${"));
        }
    }

    @Test
    void writingAssistantFollowUpSendsThePromptAfterTheRebuiltHistory() throws Exception {
        try (var api = new FakeApi(); var plugin = plugin(dir, settings("openai", api.url()))) {
            api.answer(CHAT, 200, SSE, delta("Hi"), "data: [DONE]\n\n");
            // The INITIAL turn carries the context of the first request: translate 你好 into English
            // (英文).
            var initial = new EditorAssistantHistoryMessage();
            initial.setRole(EditorAssistantMessageRole.INITIAL);
            initial.setContext(assistant(EditorAssistantPrompt.TRANSLATE, "你好", Map.of("language", "英文")));
            // The ASSISTANT turn holds the earlier reply in prompt.
            var reply = new EditorAssistantHistoryMessage();
            reply.setRole(EditorAssistantMessageRole.ASSISTANT);
            reply.setPrompt("Hello");
            // The follow-up has no selection or metadata; the language comes back from the INITIAL
            // turn's context.
            var followUp = assistant(EditorAssistantPrompt.TRANSLATE, null, null);
            followUp.setPrompt("更口语一些");
            followUp.setHistory(List.of(initial, reply));

            // Called on the service bean directly, without HTTP.
            var events = plugin.getBean(EditorAiService.class).writingAssistant(followUp);

            assertEquals(List.of("Hi", "[DONE]"), texts(events));
            var messages = api.call(CHAT).json().path("messages");
            // The system prompt, the rebuilt translate pair and selection, the earlier reply and
            // the new prompt: 1 + 3 + 1 + 1 = 6 messages.
            assertEquals(6, messages.size());
            // The instruction and the prefilled reply both carry the target language (英文翻译,
            // 翻译为英文).
            assertTrue(messages.get(1).path("content").asText().contains("英文翻译"));
            assertTrue(messages.get(2).path("content").asText().contains("翻译为英文"));
            assertEquals("你好", messages.get(3).path("content").asText());
            assertEquals("assistant", messages.get(4).path("role").asText());
            assertEquals("Hello", messages.get(4).path("content").asText());
            // The new prompt comes last as a user message.
            assertEquals("user", messages.get(5).path("role").asText());
            assertEquals("更口语一些", messages.get(5).path("content").asText());
        }
    }

    @Test
    void copilotAsksErnieWithATokenFromTheTokenCallAndStreamsItsReply() throws Exception {
        try (var api = new FakeApi(); var plugin = plugin(dir, settings("ernie", api.url()))) {
            // answer returns the api, so the token answer and the chat answer chain; each chat
            // chunk holds its text in result.
            api.answer("/oauth/2.0/token", 200, JSON, "{\"access_token\":\"t-1\",\"expires_in\":9}")
                .answer(ERNIE_CHAT, 200, SSE, "data: {\"result\":\"暖\",\"is_end\":false}\n\n",
                    "data: {\"result\":\"风\",\"is_end\":true}\n\n");
            var copilot = new EditorCopilotContext();
            copilot.setTitle("春天");
            copilot.setBeforeContent("春天来了，");
            copilot.setAfterContent("花开了。");

            var events = plugin.getBean(EditorAiService.class).copilotAutoComplete(copilot);

            // Each result field becomes one text, and one [DONE] closes the stream.
            assertEquals(List.of("暖", "风", "[DONE]"), texts(events));
            // The credentials travel as query parameters of the token call.
            var token = api.call("/oauth/2.0/token").query();
            assertTrue(token.contains("grant_type=client_credentials"));
            assertTrue(token.contains("client_id=key") && token.contains("client_secret=secret"));
            var chat = api.call(ERNIE_CHAT);
            // The model name from the settings ends the chat path.
            assertEquals(ERNIE_CHAT + "m2", chat.path());
            // The token from the first call is the only query parameter of the chat call.
            assertEquals("access_token=t-1", chat.query());
            var body = chat.json();
            assertTrue(body.path("stream").asBoolean());
            // The copilot prompt goes in Ernie's separate system field.
            assertFalse(body.path("system").asText().isBlank());
            // The text around the cursor is in the first message.
            var message = body.at("/messages/0/content").asText();
            assertTrue(message.contains("春天来了，") && message.contains("花开了。"));
        }
    }

    @Test
    void inkAiSignsEachRequestAndSendsChatParaphraseAndTranslateToTheirPaths() throws Exception {
        // Counts the AWS SDK's registered connection pools before the plugin starts, for the check
        // at the end.
        var connectionPools = IdleConnectionReaper.getRegisteredConnectionManagers().size();
        try (var api = new FakeApi(); var plugin = plugin(dir, settings("inkai", api.url()))) {
            // One answer under the generation prefix serves the chat, paraphrase and translate
            // paths alike.
            api.answer("/api/v1/generation/", 200, "text/plain", "好的");
            var service = plugin.getBean(EditorAiService.class);
            var write = assistant(EditorAssistantPrompt.CUSTOM_WRITE, null, null);
            write.setBeforeContent("从前");
            write.setPrompt("讲个故事");

            // The plain-text reply 好的 comes back one character per event, then [DONE].
            assertEquals(List.of("好", "的", "[DONE]"), texts(service.writingAssistant(write)));
            // Improve writing goes to the paraphrase path and translate to the translate path;
            // only the recorded requests are checked below.
            texts(service.writingAssistant(assistant(EditorAssistantPrompt.IMPROVE_WRITING, "文本", null)));
            texts(service.writingAssistant(
                assistant(EditorAssistantPrompt.TRANSLATE, "文本", Map.of("language", "日文"))));

            var chat = api.call("/api/v1/generation/chat");
            // Each request carries an AWS Signature Version 4 header for access key ak, with
            // region r1 in its credential scope.
            assertTrue(chat.headers().getFirst("Authorization")
                .startsWith("AWS4-HMAC-SHA256 Credential=ak/"));
            assertTrue(chat.headers().getFirst("Authorization").contains("/r1/"));
            // A custom write sends an instruction starting 根据上文与提示 and the text before the cursor.
            assertTrue(chat.json().path("prompt").asText().startsWith("根据上文与提示"));
            assertTrue(chat.json().path("text").asText().contains("从前"));
            var paraphrase = api.call("/api/v1/generation/paraphrase").json();
            assertEquals("文本", paraphrase.path("content").asText());
            // Improve writing is sent as the REVISE task on the selection.
            assertEquals("REVISE", paraphrase.at("/option/task").asText());
            var translate = api.call("/api/v1/generation/translate").json();
            // 日文 maps to the JA target language.
            assertEquals("JA", translate.at("/option/targetLanguage").asText());

            // A session token signs the requests only while the settings hold it.
            Files.writeString(dir.resolve("settings.json"), settings("inkai", api.url())
                .replace("\"sk\"", "\"sk\", \"sessionToken\": \"st\""));
            // Publishing the event makes the plugin reread settings.json, so the next request is
            // signed with the session token.
            plugin.publishEvent(new PluginConfigUpdatedEvent(this));
            texts(service.writingAssistant(write));
            assertEquals("st",
                api.call("/api/v1/generation/chat").headers().getFirst("X-Amz-Security-Token"));
            Files.writeString(dir.resolve("settings.json"), settings("inkai", api.url()));
            plugin.publishEvent(new PluginConfigUpdatedEvent(this));
            texts(service.writingAssistant(write));
            // With the token gone from the settings, the header is left out as well.
            assertFalse(
                api.call("/api/v1/generation/chat").headers().containsKey("X-Amz-Security-Token"));
        }
        // The requests share one connection pool, released with the plugin.
        assertEquals(connectionPools, IdleConnectionReaper.getRegisteredConnectionManagers().size());
    }

    @Test
    void chatCompletionOfEachProviderGivesTheWholeReply() throws Exception {
        try (var api = new FakeApi(); var plugin = plugin(dir, settings("openai", api.url()))) {
            // Canned whole replies for each provider. InkAi's comes in two parts, 一二 and 三, that
            // must be joined.
            api.answer(CHAT, 200, JSON,
                    "{\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"一二三\"}}]}")
                .answer("/oauth/2.0/token", 200, JSON, "{\"access_token\":\"t-1\"}")
                .answer(ERNIE_CHAT, 200, JSON, "{\"result\":\"一二三\"}")
                .answer("/api/v1/generation/chat", 200, "text/plain", "一二", "三");
            // A minimal request: a system prompt and one user message.
            var request = AiAssistantChatRequestContext.builder()
                .system("系统")
                .messages(List.of(new AiAssistantChatMessage(AiAssistantChatMessageRole.USER, "数数")))
                .build();

            // Every AiProvider bean is asked, not only the active one; the provider name labels a
            // failure.
            for (var provider : plugin.getBeansOfType(AiProvider.class).values()) {
                assertEquals("一二三",
                    provider.chatCompletion(request, AiConfigContext.builder().build()).block(),
                    provider.getName());
            }
            // asBoolean(true) gives true for a missing field, so this passes only if stream is
            // sent as false.
            assertFalse(api.call(CHAT).json().path("stream").asBoolean(true));
        }
    }

    @Test
    void aConfigUpdateMakesTheNextRequestUseTheNewProviderAndValues() throws Exception {
        try (var api = new FakeApi(); var plugin = plugin(dir, settings("openai", api.url()))) {
            api.answer(CHAT, 200, SSE, "data: [DONE]\n\n")
                .answer("/oauth/2.0/token", 200, JSON, "{\"access_token\":\"t-1\"}")
                .answer(ERNIE_CHAT, 200, SSE, "data: {\"result\":\"ok\"}\n\n");
            var service = plugin.getBean(EditorAiService.class);
            // An empty copilot request still makes a call.
            texts(service.copilotAutoComplete(new EditorCopilotContext()));
            // Only the OpenAI chat was called, so no Ernie token call happened yet.
            assertEquals(1, api.calls.size());

            // Switches to Ernie and changes its model from m2 to m3.
            Files.writeString(dir.resolve("settings.json"),
                settings("ernie", api.url()).replace("\"m2\"", "\"m3\""));
            plugin.publishEvent(new PluginConfigUpdatedEvent(this));

            assertEquals(List.of("ok", "[DONE]"),
                texts(service.copilotAutoComplete(new EditorCopilotContext())));
            // The new model name is in the path, so values are reread and not only the provider
            // name.
            assertEquals(ERNIE_CHAT + "m3", api.call(ERNIE_CHAT).path());
        }
    }

    @Test
    void providerFailuresBecomeEvents() throws Exception {
        try (var api = new FakeApi(); var plugin = plugin(dir, settings("openai", api.url()))) {
            var service = plugin.getBean(EditorAiService.class);
            var request = assistant(EditorAssistantPrompt.SUMMARIZE, "文本", null);

            // An HTTP error status becomes one event with that status.
            api.answer(CHAT, 429, JSON, "{}");
            var limited = results(service.writingAssistant(request));
            assertEquals(1, limited.size());
            assertEquals(429, limited.get(0).getStatus());

            // An IllegalArgumentException (a chunk that is not JSON) becomes one ok event.
            api.answer(CHAT, 200, SSE, "data: not json\n\n");
            assertEquals(List.of(AiResult.ok("Failed to convert data to JsonNode.")),
                results(service.writingAssistant(request)));

            // An error chunk of Ernie becomes an error event; the stream still finishes.
            Files.writeString(dir.resolve("settings.json"), settings("ernie", api.url()));
            // Switches the active provider to Ernie before registering its answers.
            plugin.publishEvent(new PluginConfigUpdatedEvent(this));
            api.answer("/oauth/2.0/token", 200, JSON, "{\"access_token\":\"t-1\"}")
                .answer(ERNIE_CHAT, 200, JSON, "{\"error_code\":110,\"error_msg\":\"bad token\"}\n");
            // error_msg becomes the text of a 500 event, followed by the finish event.
            assertEquals(List.of(AiResult.error("bad token"), AiResult.finish()),
                results(service.writingAssistant(request)));

            // A refused connection becomes one error event.
            api.close();
            // Back to OpenAI, now pointing at a closed port.
            Files.writeString(dir.resolve("settings.json"), settings("openai", api.url()));
            plugin.publishEvent(new PluginConfigUpdatedEvent(this));
            var refused = results(service.writingAssistant(request));
            assertEquals(1, refused.size());
            assertEquals(500, refused.get(0).getStatus());
            // The event text carries the connection error's message.
            assertTrue(refused.get(0).getText().contains("Connection refused"));
        }
    }

    @Test
    void anUnconfiguredProviderAnswersWithItsConfigurationMessage() throws Exception {
        // The basic group names no provider, so the lookup fails.
        try (var plugin = plugin(dir, "{\"basic\": {}}")) {
            var server = HaloHost.serve(plugin, 0);
            try {
                // The endpoint answers 400 with 请先选择 AI 服务提供商。 (choose an AI provider first) as
                // the body.
                var assistant = post(server.port(), "/ai/editor/assistant", "{\"type\":\"SUMMARIZE\"}");
                assertEquals(400, assistant.getStatusCode().value());
                assertEquals("请先选择 AI 服务提供商。", assistant.getBody());
                // The copilot route fails the same way.
                var copilot = post(server.port(), "/ai/editor/copilot", "{}");
                assertEquals(400, copilot.getStatusCode().value());

                // OpenAI is now chosen, but none of its own settings are given.
                Files.writeString(dir.resolve("settings.json"), "{\"basic\": {\"provider\": \"openai\"}}");
                plugin.publishEvent(new PluginConfigUpdatedEvent(this));
                var openai = post(server.port(), "/ai/editor/assistant", "{\"type\":\"SUMMARIZE\"}");
                assertEquals(400, openai.getStatusCode().value());
                // The chosen provider answers with its own message, 请先配置 OpenAI 信息。 (configure
                // OpenAI first).
                assertEquals("请先配置 OpenAI 信息。", openai.getBody());
            } finally {
                server.disposeNow();
            }
        }
    }
}
