package com.chaos.chatplus.pack;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.net.ChatPayloads;
import com.chaos.chatplus.platform.ServerNetwork;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps the chat font pack ready to stream to players: every file from {@link PackBuilder#files()}
 * written as {@code count, (pathLength, path, dataLength, data)*} into one gzipped blob, sent in
 * fixed-size chunks.
 */
public final class FontSync {

    /**
     * Chunk size in bytes. A 2,000,000-byte pack goes out as 3 parts: 900,000 + 900,000 + 200,000.
     */
    private static final int PART = 900_000;

    /** The pack as the clients receive it; empty until {@link #rebuild()} has run once. */
    private static volatile byte[] data = new byte[0];

    private FontSync() {}

    /** Rebuilds the pack from the current registry; on failure the previous pack is kept. */
    public static synchronized void rebuild() {
        try {
            Map<String, byte[]> files = PackBuilder.files();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream w = new DataOutputStream(new GZIPOutputStream(bytes))) {
                w.writeInt(files.size());
                for (Map.Entry<String, byte[]> e : files.entrySet()) {
                    byte[] path = e.getKey().getBytes(StandardCharsets.UTF_8);
                    w.writeInt(path.length);
                    w.write(path);
                    w.writeInt(e.getValue().length);
                    w.write(e.getValue());
                }
            }
            // Taken only after the try block closes the gzip stream, so the blob is complete; an
            // IOException skips this and the old pack stays.
            data = bytes.toByteArray();
            ChaosChatPlus.LOGGER.info("Fuentes del chat listas ({} archivos, {} KB)", files.size(),
                    data.length / 1024);
        } catch (IOException e) {
            ChaosChatPlus.LOGGER.error("No se pudieron preparar las fuentes del chat", e);
        }
    }

    /** Streams the prepared pack to {@code player} in fixed-size chunks. */
    public static void send(ServerPlayer player) {
        // Read the volatile once, so a rebuild running meanwhile can't mix chunks of two different
        // packs in one send.
        byte[] bytes = data;
        // Ceiling division, at least 1, so an empty pack still sends a single empty part with
        // total 1.
        int total = Math.max(1, (bytes.length + PART - 1) / PART);
        for (int i = 0; i < total; i++) {
            // The last part holds only what is left and may be shorter than PART.
            var chunk = Arrays.copyOfRange(bytes, i * PART, Math.min(bytes.length, (i + 1) * PART));
            ServerNetwork.send(player, new ChatPayloads.FontPart(i, total, chunk));
        }
    }

    /** Streams the prepared pack to every online player that can receive it. */
    public static void sendAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players whose client can't take FontPart are skipped; before a transport is
            // installed that is everyone.
            if (ServerNetwork.canSend(player, ChatPayloads.FontPart.TYPE)) send(player);
        }
    }
}
