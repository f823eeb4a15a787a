/*
 * Searches the Klipy GIF API and hands the parsed GifInfo list to a callback. With no API key the
 * callback runs at once with an empty list, and past 10 calls in a rolling minute it runs at once
 * with limited set. Otherwise the request runs asynchronously and the callback runs on the client
 * thread, unless the server connection changed meanwhile, in which case it is never called. Failed
 * or unparsable responses give an empty list.
 */
package com.chaos.chatplus.client;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.gif.GifInfo;
import com.chaos.chatplus.gif.OnlineGifs;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;

public final class KlipyClient {
    /**
     * Search requests follow redirects, unlike GIF fetches in GifCache.
     */
    private static final java.net.http.HttpClient HTTP = java.net.http.HttpClient.newBuilder()
        .connectTimeout(java.time.Duration.ofSeconds(8)).followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build();
    private static final int LIMIT = 24;
    private static final int PER_MINUTE = 10;
    /**
     * Start times of recent searches, oldest first, for the per-minute limit.
     */
    private static final Deque<Long> CALLS = new ArrayDeque<>();

    private KlipyClient() {}

    public record Result(String query, List<GifInfo> gifs, boolean limited) {}

    public static void search(String query, java.util.function.Consumer<Result> done) {
        // Un cambio de servidor deja obsoleta la búsqueda: la respuesta no debe entregarse.
        var connection = Minecraft.getInstance().getConnection();
        String key = ClientState.klipyKey();
        if (key.isEmpty()) {
            done.accept(new Result(query, List.of(), false));
            return;
        }
        long now = net.minecraft.util.Util.getMillis();
        // Drop calls older than 60 s; with 10 left, this search is refused as limited and not
        // recorded.
        while (!CALLS.isEmpty() && now - CALLS.peekFirst() > 60_000) {
            CALLS.pollFirst();
        }
        if (CALLS.size() >= PER_MINUTE) {
            done.accept(new Result(query, List.of(), true));
            return;
        }
        // Recorded before sending, so failed requests also count toward the limit.
        CALLS.addLast(now);
        String q = query.strip();
        // An empty query uses the featured list. The Result still carries the unstripped query.
        // The API address can be pointed elsewhere (a local replacement) with this setting.
        String api = System.getProperty("chaoschatplus.klipy.url", "https://api.klipy.com/v2/");
        // base ends in "?" or "&", so the key parameter can be appended directly.
        String base = q.isEmpty() ? api + "featured?"
            : api + "search?q=" + java.net.URLEncoder.encode(q, java.nio.charset.StandardCharsets.UTF_8) + "&";
        String url = base + "key=" + java.net.URLEncoder.encode(key, java.nio.charset.StandardCharsets.UTF_8)
            + "&client_key=chaoschatplus&limit=" + LIMIT + "&media_filter=tinygif,gif&locale="
            + Minecraft.getInstance().getLanguageManager().getSelected();
        var request = java.net.http.HttpRequest.newBuilder(URI.create(url)).timeout(java.time.Duration.ofSeconds(10))
            .header("User-Agent", "ChaosChatPlus/1.2 (Minecraft mod)").GET().build();
        HTTP.sendAsync(request, java.net.http.HttpResponse.BodyHandlers.ofString())
            .whenComplete((response, error) -> Minecraft.getInstance().execute(() -> {
                // Comparing the connection object detects a server change, and the callback is
                // skipped.
                if (Minecraft.getInstance().getConnection() != connection) {
                    return;
                }
                List<GifInfo> gifs = List.of();
                if (error == null && response.statusCode() == 200) {
                    try {
                        gifs = OnlineGifs.parse(response.body());
                    } catch (Exception e) {
                        ChaosChatPlus.LOGGER.warn("Respuesta de Klipy no válida", e);
                    }
                } else {
                    ChaosChatPlus.LOGGER.warn("Klipy respondió {}",
                        error != null ? error.toString() : response.statusCode());
                }
                // Error responses are logged, and the callback still receives an empty list.
                done.accept(new Result(query, gifs, false));
            }));
    }
}
