/*
 * Stand-in for the Open-Meteo geocoding search API (the app's custom geocoding URL).
 * GET /geocoding/search?name=..&count=..&language=.. searches the place list in stubs/places.csv:
 * names that start with the query (case and accents ignored), largest population first, in
 * Open-Meteo's JSON shape. Like the real API, "results" is left out when nothing matches and a
 * one-letter query matches nothing.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class GeocodingStub implements HttpHandler {

    /** One row of places.csv. */
    record PlaceRow(int id, String name, String admin1, String country, String countryCode,
                    double latitude, double longitude, String timezone, long population) {}

    private final List<PlaceRow> places = load();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/geocoding/search")) {
                WeatherStub.send(ex, 404, "{\"error\":true,\"reason\":\"not found\"}");
                return;
            }
            String name = query(ex, "name");
            if (name == null) {
                WeatherStub.send(ex, 400, "{\"error\":true,\"reason\":\"Parameter 'name' is missing\"}");
                return;
            }
            int count = 10;
            try {
                count = Math.max(1, Math.min(100, Integer.parseInt(query(ex, "count"))));
            } catch (RuntimeException ignored) {
                // Open-Meteo's default of 10 stays.
            }
            String key = fold(name);
            List<PlaceRow> hits = new ArrayList<>();
            if (key.length() >= 2) {
                for (PlaceRow p : places) if (fold(p.name()).startsWith(key)) hits.add(p);
            }
            hits.sort(Comparator.comparingLong(PlaceRow::population).reversed());
            StringBuilder sb = new StringBuilder("{");
            if (!hits.isEmpty()) {
                sb.append("\"results\":[");
                for (int i = 0; i < Math.min(count, hits.size()); i++) {
                    PlaceRow p = hits.get(i);
                    if (i > 0) sb.append(',');
                    sb.append(String.format(Locale.US,
                        "{\"id\":%d,\"name\":\"%s\",\"latitude\":%.5f,\"longitude\":%.5f,\"feature_code\":\"PPL\","
                            + "\"country_code\":\"%s\",\"timezone\":\"%s\",\"population\":%d,\"country\":\"%s\",\"admin1\":\"%s\"}",
                        p.id(), p.name(), p.latitude(), p.longitude(), p.countryCode(), p.timezone(),
                        p.population(), p.country(), p.admin1()));
                }
                sb.append("],");
            }
            WeatherStub.send(ex, 200, sb.append("\"generationtime_ms\":0.5}").toString());
        } finally {
            ex.close();
        }
    }

    /** The decoded value of a query parameter, or null. */
    static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (k.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String fold(String s) {
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** Reads places.csv from the class path, else from stubs/ under the working directory. */
    private static List<PlaceRow> load() {
        try (InputStream in = GeocodingStub.class.getResourceAsStream("/places.csv")) {
            String text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                : Files.readString(Path.of("stubs", "places.csv"));
            List<PlaceRow> rows = new ArrayList<>();
            for (String line : text.split("\n")) {
                String[] f = line.trim().split(",");
                if (f.length < 8 || f[0].equals("name")) continue;
                rows.add(new PlaceRow(rows.size() + 1, f[0], f[1], f[2], f[3], Double.parseDouble(f[4]),
                    Double.parseDouble(f[5]), f[6], Long.parseLong(f[7])));
            }
            return rows;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
