/*
 * Collects a fixed number of fragments by index and joins them in index order, whatever order they
 * arrived in. accept rejects a count mismatch, an out-of-range or repeated index, an empty or
 * oversized fragment, and any fragment that would push the total past maxBytes.
 */
package com.chaos.chatplus.net;

import java.io.ByteArrayOutputStream;

public final class PartAssembly {
    private final byte[][] parts;
    private final int maxPartBytes;
    private final int maxBytes;
    private int received;
    private int bytes;

    public PartAssembly(int count, int maxParts, int maxPartBytes, int maxBytes) {
        if (count < 1 || count > maxParts) throw new IllegalArgumentException("Invalid fragment count");
        this.parts = new byte[count][];
        this.maxPartBytes = maxPartBytes;
        this.maxBytes = maxBytes;
    }

    public void accept(int index, int count, byte[] data) {
        // The long cast avoids overflow. Example: with maxBytes 60,000, fragments of 25,000 and
        // 25,000 are accepted, then a 15,000-byte fragment gives 65,000 and is rejected.
        if (count != parts.length || index < 0 || index >= parts.length || data.length == 0 || data.length > maxPartBytes || parts[index] != null || (long) bytes + data.length > maxBytes) {
            throw new IllegalArgumentException("Invalid or excessive fragment");
        }
        parts[index] = data;
        received++;
        bytes += data.length;
    }

    public boolean complete() { return received == parts.length; }

    public byte[] join() {
        if (!complete()) throw new IllegalStateException("Incomplete transfer");
        var out = new ByteArrayOutputStream(bytes);
        for (var part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
