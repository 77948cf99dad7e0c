/*
 * Stand-in for a slippy-map tile server (OpenStreetMap / Google / AutoNavi style {z}/{x}/{y} tiles).
 * GET /tiles/{z}/{x}/{y}.png (any segments before the last three, e.g. a {s} subdomain, are ignored)
 * answers a 256x256 PNG drawn from the tile's place in the world: sea and land from a smooth field of
 * longitude/latitude, so neighbouring tiles join, plus a graticule (10 degrees at zooms 3 to 5, halved
 * at each further zoom). Tiles outside the zoom's range answer 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class TileStub implements HttpHandler {
    private static final int SIZE = 256;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            int z, x, y;
            try {
                z = Integer.parseInt(parts[parts.length - 3]);
                x = Integer.parseInt(parts[parts.length - 2]);
                y = Integer.parseInt(parts[parts.length - 1].replaceFirst("\\.png$", ""));
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (z < 0 || z > 22 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] png = png(draw(z, x, y));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
        }
    }

    /** RGB rows of the tile. */
    static byte[][] draw(int z, int x, int y) {
        double world = SIZE * Math.pow(2, z);
        double step = z <= 5 ? Math.max(10, 90 >> z) : 10.0 / (1 << (z - 5));
        byte[][] rows = new byte[SIZE][SIZE * 3];
        for (int py = 0; py < SIZE; py++) {
            double lat = latitude((y * SIZE + py + 0.5) / world);
            double latBelow = latitude((y * SIZE + py + 1.5) / world);
            for (int px = 0; px < SIZE; px++) {
                double lon = (x * SIZE + px + 0.5) / world * 360.0 - 180.0;
                double field = Math.sin(Math.toRadians(lon * 3)) * Math.cos(Math.toRadians(lat * 4))
                        + 0.5 * Math.sin(Math.toRadians(lon * 7 + lat * 5));
                int r, g, b;
                if (field > 0.15) { r = 120 + (int) (field * 40); g = 170; b = 100; }
                else { r = 60; g = 110 + (int) (field * 30); b = 190; }
                // A graticule line where the next pixel right or below lies in another grid cell.
                if (Math.floor(lon / step) != Math.floor((lon + 360.0 / world) / step) || Math.floor(lat / step) != Math.floor(latBelow / step)) {
                    r = g = b = 235;
                }
                rows[py][px * 3] = (byte) r;
                rows[py][px * 3 + 1] = (byte) g;
                rows[py][px * 3 + 2] = (byte) b;
            }
        }
        return rows;
    }

    /** Web Mercator latitude (degrees) of a world fraction (0 at the north edge, 1 at the south). */
    private static double latitude(double fraction) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fraction))));
    }

    /** Encodes 8-bit RGB rows as a PNG (no filtering, zlib-compressed). */
    static byte[] png(byte[][] rows) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(raw)) {
            for (byte[] row : rows) { zip.write(0); zip.write(row); }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, rows[0].length / 3);
        writeInt(header, rows.length);
        header.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(name);
        out.write(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(OutputStream out, int v) throws IOException {
        out.write(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }
}
