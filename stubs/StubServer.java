/*
 * Stand-in for every outside server the app calls (weather API, geocoding, map tiles, AI providers,
 * release feed), all on one local HTTP server. Start: StubServer PORT [RELEASE_TAG].
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StubServer {
    private StubServer() {}

    /** Starts the stubs on 127.0.0.1:port (0 picks a free port); the release feed serves releaseTag. */
    public static HttpServer start(int port, String releaseTag) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weather", new WeatherStub());
        server.createContext("/geocoding", new GeocodingStub());
        server.createContext("/tiles", new TileStub());
        server.createContext("/ai", new AiStub());
        server.createContext("/releases", new ReleaseStub(releaseTag));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = start(port, args.length > 1 ? args[1] : "v9.9.9");
        System.out.println("Stubs listening on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
