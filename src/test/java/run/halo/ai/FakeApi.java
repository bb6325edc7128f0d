/*
 * A local HTTP server stands in for a remote AI API in tests, and its static helpers load the
 * plugin against it and collect what the plugin streams back. The test registers answers by path
 * prefix with answer, points the plugin's settings at url, and then inspects the recorded requests
 * through calls or call. Requests are handled on the server's own threads, so both the list of
 * calls and the map of answers are concurrent collections that the test thread reads while the
 * handler writes.
 */
package run.halo.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.stub.HaloHost;

/**
 * A local HTTP server standing for a remote AI API in tests: it records each request and answers
 * each path with what the test set, flushing chunk by chunk.
 */
class FakeApi implements AutoCloseable {

    record Call(String path, String query, Headers headers, String body) {
        /**
         * Parses the recorded body on demand, so a test that never asks for JSON still works when
         * the body is not JSON; a parse failure surfaces as an unchecked exception.
         */
        JsonNode json() {
            try {
                return JsonUtils.mapper().readTree(body);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private record Answer(int status, String type, String[] chunks) {
    }

    final List<Call> calls = new CopyOnWriteArrayList<>();

    /**
     * Which of two overlapping prefixes wins depends on this map's iteration order, not on the
     * order the answers were set.
     */
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();

    private final HttpServer server;

    FakeApi() throws IOException {
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Closing the exchange ends the response; without this block the client would wait for
            // more body.
            try (exchange) {
                var uri = exchange.getRequestURI();
                // The request is recorded before any answer is chosen, so requests to unanswered
                // paths still show up in calls.
                calls.add(new Call(uri.getPath(), uri.getQuery(), exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                var answer = answers.entrySet().stream()
                    .filter(entry -> uri.getPath().startsWith(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(new Answer(404, "text/plain", new String[] {"no answer"}));
                exchange.getResponseHeaders().set("Content-Type", answer.type());
                // A length of 0 makes the body chunked, so each flushed chunk reaches the client
                // separately and streaming code sees the parts one by one.
                exchange.sendResponseHeaders(answer.status(), 0);
                for (var chunk : answer.chunks()) {
                    exchange.getResponseBody().write(chunk.getBytes(StandardCharsets.UTF_8));
                    exchange.getResponseBody().flush();
                }
            }
        });
        server.start();
    }

    FakeApi answer(String path, int status, String type, String... chunks) {
        // A second answer for the same path replaces the first.
        answers.put(path, new Answer(status, type, chunks));
        return this;
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The last request whose path starts with the given one.
     */
    Call call(String path) {
        // The reduce keeps the last match, and orElseThrow fails the test with
        // NoSuchElementException when no request matched.
        return calls.stream().filter(c -> c.path().startsWith(path)).reduce((a, b) -> b).orElseThrow();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Settings values choosing the provider, with every provider's URL at the given one.
     */
    static String settings(String provider, String url) {
        // The %2$s specifiers reuse the second argument, so every provider gets the same URL, e.g.
        // settings("openai", url()) points all three at this server.
        return """
            {"basic": {"provider": "%s"},
             "openai": {"token": "tkn", "baseUrl": "%2$s", "modelGroup": {"model": "m1"}},
             "ernie": {"apiKey": "key", "apiSecret": "secret", "baseUrl": "%2$s",
                       "chatModel": {"model": "m2"}},
             "inkai": {"endpoint": "%2$s", "region": "r1", "accessKey": "ak", "secretKey": "sk"}}
            """.formatted(provider, url);
    }

    /**
     * Loads the plugin as the stand-in host does, its settings in a file of the given folder.
     */
    static AnnotationConfigApplicationContext plugin(Path dir, String settings) throws IOException {
        // Overwrites any settings.json already in the folder.
        var file = Files.writeString(dir.resolve("settings.json"), settings);
        return HaloHost.load(HaloHost.fileSettings(file));
    }

    static List<AiResult> results(Flux<ServerSentEvent<AiResult>> events) {
        // Blocks until the stream completes and keeps each event's data in arrival order.
        return events.map(ServerSentEvent::data).collectList().block();
    }

    static List<String> texts(Flux<ServerSentEvent<AiResult>> events) {
        return results(events).stream().map(AiResult::getText).toList();
    }
}
