package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the feedback server, which can't be had here. It takes the JSON arrays of ratings
 * posted to /feedback and ACRA's crash reports posted to /api/crashlog/, keeps and prints what it
 * received, and answers with how many records it took.
 * Run it with: java stubs/FeedbackServer.java [port]   (default 8080)
 */
public class FeedbackServer {

    public final List<String> feedbacks = new CopyOnWriteArrayList<>();
    public final List<String> crashReports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public FeedbackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/feedback", exchange -> take(exchange, feedbacks));
        server.createContext("/api/crashlog/", exchange -> take(exchange, crashReports));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void take(HttpExchange exchange, List<String> received) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(body);
        System.out.println(exchange.getRequestURI().getPath() + " <- " + body);
        String trimmed = body.trim();
        int records = trimmed.startsWith("[") ? countArray(trimmed) : (trimmed.isEmpty() ? 0 : 1);
        answer(exchange, 200, "{\"received\":" + records + "}");
    }

    /**
     * Counts the top-level elements of a JSON array.
     */
    static int countArray(String json) {
        int depth = 0;
        int count = 0;
        boolean inString = false;
        boolean empty = true;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 1) {
                count++;
            }
            if (depth >= 1 && !Character.isWhitespace(c) && i > 0) {
                empty = false;
            }
        }
        return empty ? 0 : count + 1;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        FeedbackServer server = new FeedbackServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Feedback server on http://127.0.0.1:" + server.port() + "/");
    }
}
