// Stand-in for the game's ByteBufCodecs: var-ints, length-capped byte arrays and UTF-8 strings.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class ByteBufCodecs {
    private ByteBufCodecs() {
    }

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    /**
     * Size errors throw IllegalArgumentException in this stub, where the game's codecs throw
     * Netty's EncoderException on write and DecoderException on read.
     */
    public static StreamCodec<ByteBuf, byte[]> byteArray(int max) {
        return StreamCodec.of((buf, bytes) -> {
            if (bytes.length > max) throw new IllegalArgumentException("ByteArray with size " + bytes.length + " is bigger than allowed " + max);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int size = readVarInt(buf);
            if (size > max) throw new IllegalArgumentException("ByteArray with size " + size + " is bigger than allowed " + max);
            if (size < 0 || size > buf.readableBytes()) throw new IllegalArgumentException("ByteArray with size " + size + " is longer than the buffer");
            byte[] out = new byte[size];
            buf.readBytes(out);
            return out;
        });
    }

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxChars) {
        return StreamCodec.of((buf, s) -> {
            if (s.length() > maxChars) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxChars + ")");
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int size = readVarInt(buf);
            if (size < 0 || size > maxChars * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + size + " > " + maxChars * 3 + ")");
            if (size > buf.readableBytes()) throw new IllegalArgumentException("Not enough bytes in buffer");
            byte[] bytes = new byte[size];
            buf.readBytes(bytes);
            String s = new String(bytes, StandardCharsets.UTF_8);
            if (s.length() > maxChars) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxChars + ")");
            return s;
        });
    }

    static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
