/*
 * Stand-in for a slippy-map tile server (OpenStreetMap / Google / AutoNavi style {z}/{x}/{y} tiles).
 * GET /tiles/{z}/{x}/{y}.png (any segments before the last three, e.g. a {s} subdomain, are ignored)
 * answers a 256x256 PNG drawn from the tile's place in the world: sea and land from a smooth field of
 * longitude/latitude, so neighbouring tiles join.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public final class TileStub implements HttpHandler {
    private static final int SIZE = 256;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            int z = Integer.parseInt(parts[parts.length - 3]);
            int x = Integer.parseInt(parts[parts.length - 2]);
            int y = Integer.parseInt(parts[parts.length - 1].replaceFirst("\\.png$", ""));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(draw(z, x, y), "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            png.writeTo(exchange.getResponseBody());
        }
    }

    static BufferedImage draw(int z, int x, int y) {
        double world = SIZE * Math.pow(2, z);
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        for (int py = 0; py < SIZE; py++) {
            double lat = latitude((y * SIZE + py + 0.5) / world);
            for (int px = 0; px < SIZE; px++) {
                double lon = (x * SIZE + px + 0.5) / world * 360.0 - 180.0;
                double field = Math.sin(Math.toRadians(lon * 3)) * Math.cos(Math.toRadians(lat * 4))
                        + 0.5 * Math.sin(Math.toRadians(lon * 7 + lat * 5));
                int rgb = field > 0.15 ? (120 + (int) (field * 40)) << 16 | 170 << 8 | 100
                        : 60 << 16 | (110 + (int) (field * 30)) << 8 | 190;
                image.setRGB(px, py, rgb);
            }
        }
        return image;
    }

    /** Web Mercator latitude (degrees) of a world fraction (0 at the north edge, 1 at the south). */
    private static double latitude(double fraction) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fraction))));
    }
}
