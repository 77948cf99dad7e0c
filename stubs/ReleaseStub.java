/*
 * Stand-in for the app's release feed (UpdateChecker, About dialog's update check). Started with one
 * release tag, it publishes that release:
 *   GET /releases/latest -> {"tag_name": tag, "html_url": "/releases/tag/<tag>"}
 * A blank tag means nothing is published yet: /releases/latest then answers 404, as the real feed does.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;

public class ReleaseStub implements HttpHandler {
    private final String tag;

    public ReleaseStub(String tag) {
        this.tag = tag == null ? "" : tag.trim();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String base = exchange.getHttpContext().getPath();
        if (tag.isEmpty() || !exchange.getRequestURI().getPath().equals(base + "/latest")) {
            WeatherStub.send(exchange, 404, "{\"message\":\"Not Found\"}");
        } else {
            WeatherStub.send(exchange, 200, "{\"tag_name\":\"" + tag + "\",\"html_url\":\"" + base + "/tag/" + tag + "\"}");
        }
    }
}
