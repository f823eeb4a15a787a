/*
 * Unpacks a gzip-compressed font bundle laid out as a big-endian int entry count followed by that
 * many entries, each a path length, UTF-8 path bytes, a data length and the data. Every length is
 * checked before any bytes are read, and the result keeps the archive's entry order.
 */
package com.chaos.chatplus.net;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class FontArchive {
    private static final int MAX_TOTAL = 16 * 1024 * 1024;
    private FontArchive() {}

    public static Map<String, byte[]> read(byte[] gzip) throws IOException {
        try (var in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(gzip)))) {
            var count = in.readInt();
            // A count of zero is accepted and yields an empty map.
            if (count < 0 || count > 8192) throw new IOException("Excessive font file count");
            Map<String, byte[]> result = new LinkedHashMap<>();
            int total = 0;
            for (int i = 0; i < count; i++) {
                var pathLength = in.readInt();
                if (pathLength < 1 || pathLength > 512) throw new IOException("Invalid font path length");
                var path = exact(in, pathLength);
                var name = new String(path, StandardCharsets.UTF_8);
                // A path must be a font JSON or texture PNG under one of the two namespaces; a
                // path seen twice is rejected rather than overwritten.
                if (!name.matches("assets/(chaoschatplus|chaosranks)/(font/[a-z0-9_/-]+\\.json|textures/[a-z0-9_/-]+\\.png)") || name.contains("..") || result.containsKey(name)) throw new IOException("Invalid font path");
                var length = in.readInt();
                // The long cast keeps the running sum from wrapping around. Example: total
                // 16,000,000 plus length 2,000,000 plus path 100 gives 18,000,100, which exceeds
                // 16,777,216 and is rejected.
                if (length < 1 || length > 2_097_152 || (long) total + length + pathLength > MAX_TOTAL) throw new IOException("Excessive font archive");
                total += length + pathLength;
                result.put(name, exact(in, length));
            }
            // Any byte after the last declared entry makes the whole archive invalid.
            if (in.read() != -1) throw new IOException("Trailing font data");
            return result;
        }
    }
    /**
     * readNBytes returns fewer bytes at end of stream instead of throwing, so a short result is
     * turned into an EOFException here.
     */
    private static byte[] exact(DataInputStream in, int length) throws IOException { var data = in.readNBytes(length); if (data.length != length) throw new EOFException("Truncated font archive"); return data; }
}
