/*
 * Stand-in for the Open-Meteo geocoding search API (the app's custom geocoding URL).
 * GET /geocoding/search?name=..&language=.. searches the place list in stubs/places.csv:
 * names that start with the query (case and accents ignored), largest population first, in
 * Open-Meteo's JSON shape. Like the real API, "results" is left out when nothing matches and a
 * one-letter query matches nothing.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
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
    record PlaceRow(String name, String admin1, String country, String countryCode,
                    double latitude, double longitude, String timezone, long population) {}

    private final List<PlaceRow> places = load();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/geocoding/search")) {
                WeatherStub.send(ex, 404, "{\"error\":true,\"reason\":\"not found\"}");
                return;
            }
            String key = fold(query(ex, "name"));
            List<PlaceRow> hits = new ArrayList<>();
            if (key.length() >= 2) {
                for (PlaceRow p : places) if (fold(p.name()).startsWith(key)) hits.add(p);
            }
            hits.sort(Comparator.comparingLong(PlaceRow::population).reversed());
            StringBuilder sb = new StringBuilder("{");
            if (!hits.isEmpty()) {
                sb.append("\"results\":[");
                for (int i = 0; i < Math.min(10, hits.size()); i++) {
                    PlaceRow p = hits.get(i);
                    if (i > 0) sb.append(',');
                    sb.append(String.format(Locale.US,
                        "{\"name\":\"%s\",\"latitude\":%.5f,\"longitude\":%.5f,\"country_code\":\"%s\","
                            + "\"timezone\":\"%s\",\"country\":\"%s\",\"admin1\":\"%s\"}",
                        p.name(), p.latitude(), p.longitude(), p.countryCode(), p.timezone(), p.country(), p.admin1()));
                }
                sb.append(']');
            }
            WeatherStub.send(ex, 200, sb.append('}').toString());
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

    /** Reads stubs/places.csv under the working directory. */
    private static List<PlaceRow> load() {
        try {
            List<PlaceRow> rows = new ArrayList<>();
            for (String line : Files.readAllLines(Path.of("stubs", "places.csv"))) {
                String[] f = line.trim().split(",");
                if (f.length < 8 || f[0].equals("name")) continue;
                rows.add(new PlaceRow(f[0], f[1], f[2], f[3], Double.parseDouble(f[4]),
                    Double.parseDouble(f[5]), f[6], Long.parseLong(f[7])));
            }
            return rows;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
