package run.halo.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the remote AI services of the OpenAI, Ernie and InkAi providers, answering each
 * API as the plugin's clients call it. No language model is behind it: every answer is the
 * request's own text echoed back, marked with the model, task or target language asked for, and
 * streamed in a few chunks.
 * <p>
 * Usage: {@code AiStandInServer [port]}, on 127.0.0.1, the port 8091 by default.
 */
public class AiStandInServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String ERNIE_CHAT_PATH = "/rpc/2.0/ai_custom/v1/wenxinworkshop/chat/";

    private static final String INKAI_PATH = "/api/v1/generation/";

    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        var server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("AI stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        var standIn = new AiStandInServer();
        server.createContext("/", exchange -> {
            try (exchange) {
                standIn.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The InkAi client's request ends its path with a slash.
        var path = exchange.getRequestURI().getPath().replaceAll("(.)/$", "$1");
        JsonNode body;
        try {
            body = MAPPER.readTree(exchange.getRequestBody());
        } catch (IOException e) {
            send(exchange, 400, "text/plain", "Unreadable body: " + e.getMessage());
            return;
        }
        body = body == null ? MissingNode.getInstance() : body;
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "Only POST is served");
        } else if (path.equals("/v1/chat/completions")) {
            openAiChat(exchange, body);
        } else if (path.equals("/oauth/2.0/token")) {
            ernieToken(exchange);
        } else if (path.startsWith(ERNIE_CHAT_PATH)) {
            ernieChat(exchange, body, path.substring(ERNIE_CHAT_PATH.length()));
        } else if (path.startsWith(INKAI_PATH)) {
            inkAi(exchange, body, path.substring(INKAI_PATH.length()));
        } else {
            send(exchange, 404, "text/plain", "Unknown path: " + path);
        }
    }

    private void openAiChat(HttpExchange exchange, JsonNode body) throws IOException {
        var authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // The OpenAI API rejects keys it does not know; here any non-blank bearer token is
        // accepted.
        if (authorization == null || !authorization.startsWith("Bearer ")
            || authorization.substring(7).isBlank()) {
            send(exchange, 401, "application/json", "{\"error\":{\"message\":\"No API key\"}}");
            return;
        }
        var reply = reply(body.path("model").asText(), lastUserMessage(body));
        if (reply == null) {
            send(exchange, 400, "application/json", "{\"error\":{\"message\":\"No user message\"}}");
            return;
        }
        if (!body.path("stream").asBoolean()) {
            var message = Map.of("role", "assistant", "content", reply);
            // OpenAI's completion objects also carry fields such as id, model and usage; this
            // answer holds only the choices.
            send(exchange, 200, "application/json", json(Map.of("choices",
                List.of(Map.of("index", 0, "message", message)))));
            return;
        }
        var events = new ArrayList<String>();
        for (var chunk : chunks(reply)) {
            var choice = new HashMap<String, Object>();
            choice.put("index", 0);
            choice.put("delta", Map.of("content", chunk));
            choice.put("finish_reason", null);
            // OpenAI's stream chunks also carry id, object, created and model; these hold only the
            // choices.
            events.add(json(Map.of("choices", List.of(choice))));
        }
        events.add(json(Map.of("choices",
            List.of(Map.of("index", 0, "delta", Map.of(), "finish_reason", "stop")))));
        events.add("[DONE]");
        stream(exchange, "text/event-stream", events.stream().map(e -> "data: " + e + "\n\n").toList());
    }

    private void ernieToken(HttpExchange exchange) throws IOException {
        var query = query(exchange);
        var clientId = query.get("client_id");
        var clientSecret = query.get("client_secret");
        if (clientId == null || clientId.isBlank() || clientSecret == null || clientSecret.isBlank()) {
            send(exchange, 401, "application/json",
                "{\"error\":\"invalid_client\",\"error_description\":\"unknown client id\"}");
            return;
        }
        // The real token service accepts only registered credentials; here any non-blank id and
        // secret yield a token, derived from them so the same pair always gets the same token.
        var token = "24." + sha256(clientId + ":" + clientSecret);
        issuedTokens.add(token);
        send(exchange, 200, "application/json",
            json(Map.of("access_token", token, "expires_in", 2592000)));
    }

    private void ernieChat(HttpExchange exchange, JsonNode body, String model) throws IOException {
        if (!issuedTokens.contains(query(exchange).get("access_token"))) {
            send(exchange, 200, "application/json",
                "{\"error_code\":110,\"error_msg\":\"Access token invalid or no longer valid\"}");
            return;
        }
        var reply = reply(model, lastUserMessage(body));
        if (reply == null) {
            send(exchange, 200, "application/json",
                "{\"error_code\":336003,\"error_msg\":\"the messages hold no user message\"}");
            return;
        }
        if (!body.path("stream").asBoolean()) {
            send(exchange, 200, "application/json", json(Map.of("result", reply)));
            return;
        }
        var chunks = chunks(reply);
        var events = new ArrayList<String>();
        for (int i = 0; i < chunks.size(); i++) {
            var chunk = Map.of("result", chunks.get(i), "is_end", i == chunks.size() - 1);
            events.add("data: " + json(chunk) + "\n\n");
        }
        stream(exchange, "text/event-stream", events);
    }

    private void inkAi(HttpExchange exchange, JsonNode body, String type) throws IOException {
        var authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("AWS4-HMAC-SHA256 ")) {
            send(exchange, 403, "application/json", "{\"message\":\"Missing signature\"}");
            return;
        }
        var reply = switch (type) {
            case "chat" -> reply("chat, " + body.path("history").size() + " earlier turns",
                text(body, "prompt") == null ? null
                    : text(body, "prompt") + (text(body, "text") == null ? "" : "\n" + text(body, "text")));
            case "paraphrase" -> reply(body.at("/option/task").asText(), text(body, "content"));
            case "translate" -> reply(body.at("/option/targetLanguage").asText(), text(body, "content"));
            default -> null;
        };
        if (reply == null) {
            send(exchange, 400, "application/json", "{\"message\":\"Unknown type or no text: " + type + "\"}");
            return;
        }
        stream(exchange, "text/plain;charset=UTF-8", chunks(reply));
    }

    private static String reply(String mark, String text) {
        return text == null ? null : "[" + mark + "] " + text;
    }

    private static String lastUserMessage(JsonNode body) {
        String last = null;
        for (var message : body.path("messages")) {
            if ("user".equals(message.path("role").asText())) {
                last = text(message, "content");
            }
        }
        return last;
    }

    private static String text(JsonNode node, String field) {
        var value = node.path(field);
        return value.isTextual() ? value.asText() : null;
    }

    /**
     * The text cut into three chunks at most, never inside a character.
     */
    private static List<String> chunks(String text) {
        var codePoints = text.codePoints().toArray();
        var size = Math.max(1, (codePoints.length + 2) / 3);
        var chunks = new ArrayList<String>();
        for (int start = 0; start < codePoints.length; start += size) {
            chunks.add(new String(codePoints, start, Math.min(size, codePoints.length - start)));
        }
        return chunks;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        var query = new HashMap<String, String>();
        var raw = exchange.getRequestURI().getRawQuery();
        for (var pair : raw == null ? new String[0] : raw.split("&")) {
            var parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String sha256(String text) {
        try {
            var digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
        throws IOException {
        var bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * Sends each part as it is and flushes it, in a chunked body.
     */
    private static void stream(HttpExchange exchange, String type, List<String> parts)
        throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, 0);
        var out = exchange.getResponseBody();
        for (var part : parts) {
            out.write(part.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
