/*
 * Loads animated GIFs for drawing in chat and keeps their decoded frames as textures. get creates
 * an entry and fills it from bundled jar resources or the sha1-named disk cache, or else queues it
 * for fetching. tick, called repeatedly, sends at most one fetch at a time: local GIFs go as a
 * GifRequest packet answered through accept, and others go over HTTP. Bytes are decoded on a
 * background executor and uploaded as textures on the client thread, and frame picks the frame
 * from the clock. clear bumps generation, and current then rejects late callbacks for entries from
 * before the clear or already evicted from GIFS.
 */
package com.chaos.chatplus.client;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.client.ui.Ui;
import com.chaos.chatplus.gif.GifDecoder;
import com.chaos.chatplus.gif.GifInfo;
import com.chaos.chatplus.gif.GifRegistry;
import com.chaos.chatplus.gif.OnlineGifs;
import com.chaos.chatplus.net.BoundedBody;
import com.chaos.chatplus.net.ChatPayloads;
import com.chaos.chatplus.util.BudgetCache;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public final class GifCache {
    /**
     * Passed to GifDecoder.decode as its size argument.
     */
    private static final int MAX_SIZE = 128;
    /**
     * 4 MiB cap on GIF bytes, applied to disk-cache reads, HTTP bodies through BoundedBody, and
     * server payloads in accept.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * 150 MiB disk budget; trim deletes the oldest files until the total is at most 4/5 of it,
     * which is 120 MiB.
     */
    private static final long CACHE_LIMIT = 150L * 1024L * 1024L;
    /**
     * Minimum spacing between two fetches started by tick.
     */
    private static final long MIN_GAP_MS = 500L;
    /**
     * Redirects are never followed, so a 3xx answer has a status other than 200 and marks the GIF
     * failed instead of reaching a URL that allowedUrl did not check.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NEVER).build();

    private static Path cacheDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("chaoschatplus").resolve("cache").resolve("gifs");
    }

    /**
     * One cache entry; frames holds one texture per frame, delays holds matching per-frame times,
     * and total is their sum used by frame.
     */
    public static final class Gif {
        final List<Identifier> frames = new ArrayList<>();
        int[] delays = new int[0];
        int total;
        int width;
        int height;
        boolean ready;
        boolean failed;
        boolean queued;
        boolean loading;
        long memoryBytes;
        CompletableFuture<?> task;
        String id;
        int generation;
    }

    /**
     * Bumped by clear; entries stamped with an older value are ignored by current.
     */
    private static int generation;

    /**
     * dispose is given as the eviction callback, so an entry leaving the cache releases its
     * textures and its queued request.
     */
    private static final BudgetCache<String, Gif> GIFS = new BudgetCache<>(
        64, 96L * 1024L * 1024L, gif -> gif.memoryBytes, GifCache::dispose);

    /**
     * Pending fetches; tick always takes from the front.
     */
    private static final Deque<GifInfo> QUEUE = new ArrayDeque<>();
    /**
     * True while one fetch is in flight; pendingId names it and busySince lets tick release it
     * after 15 s.
     */
    private static boolean busy;
    private static String pendingId;
    private static long busySince;
    private static long lastRequest;
    /**
     * Set from a 429 Retry-After; tick sends nothing before it.
     */
    private static long pausedUntil;
    /**
     * Gives each upload a fresh texture id prefix, so frames of different GIFs never share a
     * location.
     */
    private static int counter;

    private GifCache() {}

    public static Gif get(GifInfo info) {
        Gif existing = GIFS.get(info.id());
        if (existing != null) {
            // A queued entry that is drawn again moves to the front, so the GIFs on screen now
            // load first. A failed one stays out, or it would hold the front for good.
            if (existing.queued && !existing.ready && !existing.loading && !existing.failed) {
                QUEUE.removeIf(queued -> queued.id().equals(info.id()));
                QUEUE.addFirst(info);
            }
            return existing;
        }
        Gif gif = new Gif();
        gif.id = info.id();
        gif.generation = generation;
        gif.width = info.width();
        gif.height = info.height();
        // Registered before any loading, so a second get for the same id returns this entry
        // instead of starting another load.
        GIFS.put(info.id(), gif);

        String url = info.url();
        // Bundled GIF; if the resource is missing, the code falls through to the disk cache and
        // then the queue.
        if (url.startsWith("jar:")) {
            byte[] data = jar(url.substring(4));
            if (data != null) {
                decode(gif, data);
                return gif;
            }
        }
        Path disk = cacheFile(info);
        if (disk != null && Files.exists(disk)) {
            try {
                // Oversized cache files count as unreadable and lead to a fresh fetch.
                if (Files.size(disk) > MAX_BYTES) {
                    throw new java.io.IOException("Cached GIF too large");
                }
                decode(gif, Files.readAllBytes(disk));
                return gif;
            } catch (Exception ignored) {
                // Continúa: se pondrá en cola para pedirlo de nuevo.
            }
        }
        gif.queued = true;
        QUEUE.addFirst(info);
        return gif;
    }

    private static byte @Nullable [] jar(String id) {
        try (InputStream in = GifCache.class.getResourceAsStream("/assets/chaoschatplus/gifs/" + id + ".gif")) {
            return in == null ? null : in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }

    private static @Nullable Path cacheFile(GifInfo info) {
        String url = info.url();
        // Only "sha1:" plus 40 lowercase hex digits maps to a disk file named by those digits; any
        // other URL has no disk copy, so save skips it.
        if (url.matches("sha1:[a-f0-9]{40}")) {
            return cacheDir().resolve(url.substring(5) + ".gif");
        }
        return null;
    }

    public static void tick() {
        long now = net.minecraft.util.Util.getMillis();
        // A reply that never arrives would otherwise block the queue for good.
        if (busy && now - busySince > 15_000) {
            busy = false;
        }
        if (busy || QUEUE.isEmpty() || now < pausedUntil || now - lastRequest < MIN_GAP_MS) {
            return;
        }
        GifInfo info = QUEUE.pollFirst();
        Gif gif = GIFS.get(info.id());
        // An evicted or finished entry is dropped without touching lastRequest, so the next tick
        // may try another one at once.
        if (gif == null || gif.ready || gif.failed || gif.loading) {
            return;
        }
        lastRequest = now;
        if (info.local()) {
            // Without the channel the request could never be answered, so the entry fails at once.
            if (!ClientNetwork.canSend(ChatPayloads.GifRequest.TYPE)) {
                gif.failed = true;
                return;
            }
            busy = true;
            pendingId = info.id();
            busySince = now;
            ClientNetwork.send(new ChatPayloads.GifRequest(info.id()));
            return;
        }
        // Non-local URLs must pass OnlineGifs.allowedUrl or the entry fails without a request.
        if (!OnlineGifs.allowedUrl(info.url())) {
            gif.failed = true;
            return;
        }
        busy = true;
        pendingId = info.id();
        busySince = now;
        HttpRequest request = HttpRequest.newBuilder(URI.create(info.url()))
            .timeout(Duration.ofSeconds(15)).header("User-Agent", "ChaosChatPlus/1.2 (Minecraft mod)").GET().build();
        // loading makes decode and accept ignore this entry until the HTTP reply is handled.
        gif.loading = true;
        gif.task = HTTP.sendAsync(request, BoundedBody.handler(MAX_BYTES))
            .whenComplete((response, error) -> Minecraft.getInstance().execute(() -> {
                // A reply for an entry from before clear, or one since evicted, is discarded.
                if (!current(gif)) {
                    return;
                }
                gif.loading = false;
                busy = false;
                // Rate limited: Retry-After in seconds, 60 if absent or not a number, clamped to
                // 1..3600; e.g. "5000" pauses 3600 s. The entry goes back to the end of the queue.
                if (error == null && response.statusCode() == 429) {
                    long wait;
                    try {
                        wait = response.headers().firstValueAsLong("Retry-After").orElse(60);
                    } catch (NumberFormatException ignored) {
                        wait = 60;
                    }
                    wait = Math.max(1, wait);
                    pausedUntil = net.minecraft.util.Util.getMillis() + Math.min(wait, 3600) * 1000L;
                    QUEUE.addLast(info);
                    return;
                }
                // Any failure, other status or oversized body marks the entry failed; it is not
                // retried.
                if (error != null || response.statusCode() != 200 || response.body().length > MAX_BYTES) {
                    gif.failed = true;
                    return;
                }
                // Written to disk before decoding, so a later session can read it from the cache.
                save(info, response.body());
                decode(gif, response.body());
            }));
    }

    public static void accept(ChatPayloads.GifData data) {
        // Only a reply to the awaited id frees the slot; other replies are still used below.
        if (data.id().equals(pendingId)) {
            busy = false;
            pendingId = null;
        }
        Gif gif = GIFS.get(data.id());
        if (gif == null || gif.ready || gif.loading) {
            return;
        }
        // An empty payload marks the entry failed.
        if (data.data().length == 0 || data.data().length > MAX_BYTES) {
            gif.failed = true;
            return;
        }
        // Stored under the sha1 of the bytes, the same name that cacheFile derives from a "sha1:"
        // URL.
        saveBySha(data.data());
        decode(gif, data.data());
    }
    private static void save(GifInfo info, byte[] data) {
        Path file = cacheFile(info);
        if (file != null) { write(file, data); }
    }

    private static void saveBySha(byte[] data) {
        write(cacheDir().resolve(GifRegistry.sha1(data) + ".gif"), data);
    }

    private static void write(Path file, byte[] data) {
        // Runs on the IO pool off the client thread; failures are only logged at debug level.
        CompletableFuture.runAsync(() -> {
            try {
                Files.createDirectories(file.getParent());
                Files.write(file, data);
                trim();
            } catch (Exception e) {
                ChaosChatPlus.LOGGER.debug("No se pudo guardar el GIF en caché", e);
            }
        }, net.minecraft.util.Util.ioPool());
    }

    private static void trim() throws Exception {
        List<Path> files;
        // Only files directly inside the cache directory are counted.
        try (Stream<Path> walk = Files.list(cacheDir())) {
            files = new ArrayList<>(walk.toList());
        }
        long total = 0;
        for (Path file : files) {
            total += Files.size(file);
        }
        // E.g. 160 MiB on disk exceeds 150 MiB, so the oldest files are deleted until at most 120
        // MiB remain.
        if (total <= CACHE_LIMIT) {
            return;
        }
        // Oldest modification time first; a file whose time can't be read compares as equal.
        files.sort((cacheA, cacheB) -> {
            try {
                return Files.getLastModifiedTime(cacheA).compareTo(Files.getLastModifiedTime(cacheB));
            } catch (Exception e) {
                return 0;
            }
        });
        for (Path file : files) {
            if (total <= CACHE_LIMIT * 4 / 5) {
                break;
            }
            total -= Files.size(file);
            Files.deleteIfExists(file);
        }
    }
    private static void decode(Gif gif, byte[] bytes) {
        // Skips stale entries and ones already loading or ready, so a GIF is decoded at most once
        // per entry.
        if (!current(gif) || gif.loading || gif.ready) {
            return;
        }
        gif.loading = true;
        gif.task = CompletableFuture
            .supplyAsync(() -> {
                try {
                    return GifDecoder.decode(bytes, MAX_SIZE);
                } catch (Exception e) {
                    ChaosChatPlus.LOGGER.warn("GIF no válido", e);
                    return null;
                }
            }, net.minecraft.util.Util.backgroundExecutor())
            .thenAccept(frames -> Minecraft.getInstance().execute(() -> upload(gif, frames)));
    }

    private static void upload(Gif gif, @Nullable GifDecoder.Frames frames) {
        if (!current(gif)) {
            return;
        }
        gif.loading = false;
        gif.queued = false;
        if (frames == null || frames.images().isEmpty()) {
            gif.failed = true;
            return;
        }

        // Locations look like "gif/<counter>_<frame index>".
        int id = counter++;
        for (int i = 0; i < frames.images().size(); i++) {
            java.awt.image.BufferedImage img = frames.images().get(i);
            Identifier location = ChaosChatPlus.id("gif/" + id + "_" + i);
            Minecraft.getInstance().getTextureManager().register(location,
                new DynamicTexture(() -> "Chaos ChatPlus", ShotCache.toNative(img, true)));
            gif.frames.add(location);
        }
        gif.delays = frames.delays();
        int total = 0;
        for (int delay : gif.delays) { total += delay; }
        // At least 1 so the modulo in frame never divides by zero when all delays are 0.
        gif.total = Math.max(1, total);
        gif.width = frames.images().get(0).getWidth();
        gif.height = frames.images().get(0).getHeight();
        gif.ready = true;
        // Four bytes per pixel per frame; e.g. 100×80 with 10 frames gives 320,000 bytes.
        // GIFS.trim runs once this weight is known.
        gif.memoryBytes = (long) gif.width * gif.height * 4L * gif.frames.size();
        GIFS.trim();
    }

    public static long pausedSeconds() {
        // Whole seconds left in the 429 pause, rounded down, never negative.
        return Math.max(0, (pausedUntil - net.minecraft.util.Util.getMillis()) / 1000);
    }

    public static @Nullable Identifier frame(Gif gif) {
        if (!gif.ready || gif.frames.isEmpty()) {
            return null;
        }
        // E.g. delays [100, 50, 200], total 350, t = 120: 120−100 = 20, then 20−50 < 0, so frame 1
        // is shown.
        long t = net.minecraft.util.Util.getMillis() % gif.total;
        for (int i = 0; i < gif.delays.length; i++) {
            t -= gif.delays[i];
            if (t < 0) {
                return gif.frames.get(i);
            }
        }
        // Reached when every delay is 0: t stays 0 and never goes below zero, so frame 0 is shown.
        return gif.frames.get(0);
    }

    public static int draw(GuiGraphicsExtractor g, GifInfo info, int x, int y, int maxW, int maxH, boolean center) {
        return draw(g, info, x, y, maxW, maxH, center, 0xFFFFFFFF);
    }

    public static int draw(GuiGraphicsExtractor g, GifInfo info, int x, int y, int maxW, int maxH, boolean center, int color) {
        Gif gif = get(info);
        int w = Math.max(1, gif.width);
        int h = Math.max(1, gif.height);
        // Scale to fit inside maxW×maxH with the aspect ratio kept; it can enlarge. E.g. 200×100
        // in 100×100 gives s = 0.5, 100×50, drawn 25 px down.
        double s = Math.min((double) maxW / w, (double) maxH / h);
        int dw = Math.max(1, (int) (w * s));
        int dh = Math.max(1, (int) (h * s));
        int dx = center ? x + (maxW - dw) / 2 : x;
        int dy = y + (maxH - dh) / 2;
        Identifier frame = frame(gif);
        if (frame != null) {
            Ui.blit(g, frame, dx, dy, dw, dh, 0, 0, 1, 1, 1, 1, color);
        } else {
            // Placeholder box: reddish if the GIF failed, faint white while it loads.
            g.fill(dx, dy, dx + dw, dy + dh, gif.failed ? 0x44FF5555 : 0x22FFFFFF);
        }
        // Returns the drawn width so callers can place what follows.
        return dw;
    }

    private static boolean current(Gif gif) {
        // Both checks are needed: clear empties GIFS and bumps generation, while eviction only
        // removes the entry.
        return gif.generation == generation && GIFS.containsValue(gif);
    }

    private static void dispose(Gif gif) {
        // Frees the fetch slot if this entry was the one awaited, so eviction cannot leave tick
        // blocked.
        if (gif.id.equals(pendingId)) { busy = false; pendingId = null; }
        if (gif.task != null) { gif.task.cancel(true); }
        gif.frames.forEach(Minecraft.getInstance().getTextureManager()::release);
        gif.frames.clear();
        QUEUE.removeIf(info -> info.id().equals(gif.id));
        gif.ready = false;
        gif.memoryBytes = 0;
    }
    public static void clear() {
        // Bumped first so callbacks still running for old entries fail current.
        generation++;
        GIFS.clear();
        QUEUE.clear();
        busy = false;
        pendingId = null;
        pausedUntil = lastRequest = 0;
    }
}
