// Part of the stand-in host: a small local replacement of the screenshot moderation service. It
// answers POSTed images with {"score": s}, s being the share of strongly red pixels, so a run can
// produce both a pass and a refusal.
package standin.services;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public final class ModerationService {
    private ModerationService() {
    }

    /** Starts the service on this machine and returns its endpoint. */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check", exchange -> {
            int status = 200;
            String body;
            try {
                if (exchange.getRequestHeaders().getFirst("Authorization") == null) throw new IOException("no credentials");
                body = "{\"score\": " + score(ImageIO.read(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))) + "}";
            } catch (Exception e) {
                status = 400;
                body = "{\"error\": \"" + e.getMessage() + "\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/check";
    }

    /** An endpoint on this machine where nothing listens. */
    public static String unreachable() throws IOException {
        try (var socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/check";
        }
    }

    private static double score(BufferedImage image) throws IOException {
        if (image == null) throw new IOException("not an image");
        long red = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                if ((rgb >> 16 & 0xFF) > 180 && (rgb >> 8 & 0xFF) < 90 && (rgb & 0xFF) < 90) red++;
            }
        }
        return (double) red / ((long) image.getWidth() * image.getHeight());
    }
}
