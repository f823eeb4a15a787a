// Part of the stand-in host: a small local replacement of the Klipy GIF API. It answers "featured"
// and "search" (by title, ignoring case) from the GIF entries the run gives it, in the shape the
// API answers, when the request carries a key.
package standin.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class KlipyService {
    private static final Map<String, String> GIFS = new LinkedHashMap<>();

    private KlipyService() {
    }

    /** A GIF the service knows: its id and title. */
    public static void add(String id, String title) {
        GIFS.put(id, title);
    }

    /** Starts the service on this machine and returns its API base address. */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/", exchange -> {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String q = exchange.getRequestURI().getPath().endsWith("/search") ? query.getOrDefault("q", "") : "";
            JsonArray results = new JsonArray();
            GIFS.forEach((id, title) -> {
                if (!title.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) return;
                JsonObject gif = new JsonObject();
                gif.addProperty("url", "https://static.klipy.com/gifs/" + id + ".gif");
                JsonArray dims = new JsonArray();
                dims.add(220);
                dims.add(160);
                gif.add("dims", dims);
                JsonObject formats = new JsonObject();
                formats.add("tinygif", gif);
                JsonObject r = new JsonObject();
                r.addProperty("id", id);
                r.addProperty("title", title);
                r.addProperty("itemurl", "https://klipy.com/gifs/" + id);
                r.add("media_formats", formats);
                results.add(r);
            });
            JsonObject body = new JsonObject();
            body.add("results", results);
            boolean keyed = !query.getOrDefault("key", "").isEmpty();
            byte[] bytes = (keyed ? body.toString() : "{\"error\": \"key required\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(keyed ? 200 : 401, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/";
    }
}
