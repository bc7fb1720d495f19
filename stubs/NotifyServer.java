// Stand-in for the app's server, which can't be had here: a small working notification feed for the
// background poll. GET /notifications?since_ms=N with "Authorization: Bearer TOKEN" answers the items
// added after N; POST /notifications adds a JSON item. Start: java stubs/NotifyServer.java PORT TOKEN
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotifyServer {
    /** An item's string fields, kept JSON-escaped as they came, so they go out again as valid JSON. */
    static final Pattern FIELD = Pattern.compile("\"(id|title|body|session_id)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    static final Pattern SINCE = Pattern.compile("(?:^|&)since_ms=(-?\\d+)");

    record Item(long ms, String json) {}

    static final List<Item> items = new ArrayList<>();
    static long lastNow;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/notifications", exchange -> {
            try (exchange) {
                if (exchange.getRequestMethod().equals("POST")) {
                    send(exchange, 201, add(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
                } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "{\"error\": \"unauthorized\"}");
                } else {
                    Matcher since = SINCE.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
                    send(exchange, 200, list(since.find() ? Long.parseLong(since.group(1)) : 0L));
                }
            }
        });
        server.start();
        System.out.println("NotifyServer on http://localhost:" + port + "/");
    }

    static synchronized String add(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher field = FIELD.matcher(body);
        while (field.find()) {
            fields.putIfAbsent(field.group(1), field.group(2));
        }
        if (fields.getOrDefault("id", "").isEmpty()) {
            fields.put("id", "n" + (items.size() + 1));
        }
        StringJoiner json = new StringJoiner(", ", "{", "}");
        fields.forEach((name, value) -> json.add("\"" + name + "\": \"" + value + "\""));
        // Stamped after the last answered now_ms, so the next poll still sees it.
        items.add(new Item(Math.max(System.currentTimeMillis(), lastNow + 1), json.toString()));
        return json.toString();
    }

    static synchronized String list(long sinceMs) {
        lastNow = System.currentTimeMillis();
        StringJoiner found = new StringJoiner(", ", "[", "]");
        for (Item item : items) {
            if (item.ms() > sinceMs) {
                found.add(item.json());
            }
        }
        return "{\"now_ms\": " + lastNow + ", \"items\": " + found + "}";
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
