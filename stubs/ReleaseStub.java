/*
 * Stand-in for the app's release feed (UpdateChecker, About dialog's update check). Started with one
 * release tag, it publishes that release:
 *   GET /releases/latest      -> {"tag_name": tag, "html_url": "http://<host>/releases/tag/<tag>"}
 *   GET /releases/tag/<tag>   -> a small HTML page for that release
 * A blank tag means nothing is published yet: /releases/latest then answers 404, as the real feed does.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ReleaseStub implements HttpHandler {
    private final String tag;

    public ReleaseStub(String tag) {
        this.tag = tag == null ? "" : tag.trim();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String base = exchange.getHttpContext().getPath();
        String path = exchange.getRequestURI().getPath();
        String rest = path.length() > base.length() ? path.substring(base.length()) : "";
        String host = exchange.getRequestHeaders().getFirst("Host");
        String encodedTag = URLEncoder.encode(tag, StandardCharsets.UTF_8).replace("+", "%20");
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "application/json", "{\"message\":\"Method Not Allowed\"}");
        } else if (tag.isEmpty() || !(rest.equals("/latest") || rest.equals("/tag/" + encodedTag))) {
            send(exchange, 404, "application/json", "{\"message\":\"Not Found\"}");
        } else if (rest.equals("/latest")) {
            String page = "http://" + (host == null ? "127.0.0.1" : host) + base + "/tag/" + encodedTag;
            send(exchange, 200, "application/json",
                    "{\"tag_name\":\"" + json(tag) + "\",\"html_url\":\"" + json(page) + "\"}");
        } else {
            String safe = tag.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            send(exchange, 200, "text/html; charset=utf-8",
                    "<!doctype html><title>Release " + safe + "</title><h1>Release " + safe + "</h1>");
        }
    }

    private static String json(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
