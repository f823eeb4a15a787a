/*
 * Defines the mod's custom network payloads as records, each with a Type built from
 * ChaosChatPlus.id and a StreamCodec that writes the record's fields in declaration order and
 * reads them back in the same order. Byte arrays in payloads that PayloadCatalog marks as not
 * toServer are capped at MAX_S2C, and the two arrays marked toServer are capped at MAX_C2S. Each
 * string field has its own character limit. FontPart and ShotPart split one transfer into numbered
 * fragments that carry an index and a count. gzip and gunzip convert between a JSON string and
 * compressed bytes, and gunzip caps the inflated size.
 */
package com.chaos.chatplus.net;

import com.chaos.chatplus.ChaosChatPlus;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ChatPayloads {
    /**
     * Byte limit for the arrays in UploadEmoji.png and ShotPart.data, the only arrays in payloads
     * that PayloadCatalog marks toServer.
     */
    public static final int MAX_C2S = 32_000;
    public static final int SHOT_PART = 30_000;
    /**
     * Limit for every other byte array here; ByteBufCodecs.byteArray rejects a longer array
     * instead of reading or writing it.
     */
    private static final int MAX_S2C = 4_000_000;
    private ChatPayloads() {}

    /**
     * Carries an opaque byte array as its only field, so the codec maps the bare array codec onto
     * the record and back with no header.
     */
    public record ServerInfo(byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerInfo> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("server_info"));
        public static final StreamCodec<ByteBuf, ServerInfo> CODEC = ByteBufCodecs.byteArray(MAX_S2C).map(ServerInfo::new, ServerInfo::data);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record EmojiImage(String name, byte[] png) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EmojiImage> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("emoji_image"));
        /**
         * The name is limited to 64 characters and is written before the PNG bytes.
         */
        public static final StreamCodec<ByteBuf, EmojiImage> CODEC = StreamCodec.composite(ByteBufCodecs.stringUtf8(64), EmojiImage::name, ByteBufCodecs.byteArray(MAX_S2C), EmojiImage::png, EmojiImage::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * Each Optional is encoded as a presence flag followed by the component when present.
     * Component codecs need registry access, so this codec is typed on RegistryFriendlyByteBuf
     * rather than plain ByteBuf, unlike every other codec in this class.
     */
    public record SelfPrefix(Optional<Component> prefix, Optional<Component> fallback) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SelfPrefix> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("self_prefix"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SelfPrefix> CODEC = StreamCodec.composite(
                ComponentSerialization.TRUSTED_OPTIONAL_STREAM_CODEC, SelfPrefix::prefix,
                ComponentSerialization.TRUSTED_OPTIONAL_STREAM_CODEC, SelfPrefix::fallback, SelfPrefix::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record ShotData(String id, String owner, byte[] jpeg) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ShotData> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("shot_data"));
        /**
         * id and owner are each limited to 32 characters; the JPEG bytes follow them and are
         * capped at MAX_S2C.
         */
        public static final StreamCodec<ByteBuf, ShotData> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), ShotData::id, ByteBufCodecs.stringUtf8(32), ShotData::owner,
                ByteBufCodecs.byteArray(MAX_S2C), ShotData::jpeg, ShotData::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record UploadEmoji(String name, byte[] png) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<UploadEmoji> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("upload_emoji"));
        public static final StreamCodec<ByteBuf, UploadEmoji> CODEC = StreamCodec.composite(ByteBufCodecs.stringUtf8(64), UploadEmoji::name, ByteBufCodecs.byteArray(MAX_C2S), UploadEmoji::png, UploadEmoji::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record ShareItem(int slot, String target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ShareItem> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("share_item"));
        /**
         * VAR_INT does not bound the slot number: small non-negative values take one byte, and a
         * negative value takes five. Any range check on the slot has to be done by the code that
         * receives it. target is limited to 16 characters.
         */
        public static final StreamCodec<ByteBuf, ShareItem> CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, ShareItem::slot, ByteBufCodecs.stringUtf8(16), ShareItem::target, ShareItem::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record FontPart(int part, int parts, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FontPart> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("font_part"));
        /**
         * part and parts line up with the index and count arguments of PartAssembly.accept. Each
         * fragment may itself be up to MAX_S2C bytes.
         */
        public static final StreamCodec<ByteBuf, FontPart> CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, FontPart::part, ByteBufCodecs.VAR_INT, FontPart::parts, ByteBufCodecs.byteArray(MAX_S2C), FontPart::data, FontPart::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record Hello() implements CustomPacketPayload {
        public static final Hello INSTANCE = new Hello();
        public static final CustomPacketPayload.Type<Hello> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("hello"));
        /**
         * The unit codec writes no bytes and always decodes to INSTANCE, so the payload's type
         * alone carries the meaning.
         */
        public static final StreamCodec<ByteBuf, Hello> CODEC = StreamCodec.unit(INSTANCE);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record ShotPart(int part, int parts, byte[] data, String target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ShotPart> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("shot_part"));
        /**
         * Fragments sent this way are capped at MAX_C2S each, and target is limited to 16
         * characters, the same limit as ShareItem.target.
         */
        public static final StreamCodec<ByteBuf, ShotPart> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ShotPart::part, ByteBufCodecs.VAR_INT, ShotPart::parts,
                ByteBufCodecs.byteArray(MAX_C2S), ShotPart::data, ByteBufCodecs.stringUtf8(16), ShotPart::target, ShotPart::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record RequestShot(String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestShot> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("request_shot"));
        public static final StreamCodec<ByteBuf, RequestShot> CODEC = ByteBufCodecs.stringUtf8(32).map(RequestShot::new, RequestShot::id);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record GifResults(byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<GifResults> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("gif_results"));
        public static final StreamCodec<ByteBuf, GifResults> CODEC = ByteBufCodecs.byteArray(MAX_S2C).map(GifResults::new, GifResults::data);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record GifData(String id, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<GifData> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("gif_data"));
        /**
         * GifData, GifRequest and SendGif all allow ids of up to 256 characters, which is longer
         * than the 32-character shot ids.
         */
        public static final StreamCodec<ByteBuf, GifData> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(256), GifData::id, ByteBufCodecs.byteArray(MAX_S2C), GifData::data, GifData::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record GifSearch(String query) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<GifSearch> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("gif_search"));
        public static final StreamCodec<ByteBuf, GifSearch> CODEC = ByteBufCodecs.stringUtf8(64).map(GifSearch::new, GifSearch::query);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record GifRequest(String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<GifRequest> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("gif_request"));
        public static final StreamCodec<ByteBuf, GifRequest> CODEC = ByteBufCodecs.stringUtf8(256).map(GifRequest::new, GifRequest::id);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record SendGif(String id, String info, String target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SendGif> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("send_gif"));
        /**
         * info allows up to 4096 characters, the largest string limit in this class.
         */
        public static final StreamCodec<ByteBuf, SendGif> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(256), SendGif::id, ByteBufCodecs.stringUtf8(4096), SendGif::info,
                ByteBufCodecs.stringUtf8(16), SendGif::target, SendGif::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record ReportShot(String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ReportShot> TYPE = new CustomPacketPayload.Type<>(ChaosChatPlus.id("report_shot"));
        public static final StreamCodec<ByteBuf, ReportShot> CODEC = ByteBufCodecs.stringUtf8(32).map(ReportShot::new, ReportShot::id);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * The try block closes the GZIPOutputStream before toByteArray runs, which flushes the gzip
     * trailer; reading the buffer inside the block would return a truncated stream. Any
     * IOException is rethrown as IllegalStateException.
     */
    public static byte[] gzip(String json) { var out = new ByteArrayOutputStream(); try (var gz = new GZIPOutputStream(out)) { gz.write(json.getBytes(StandardCharsets.UTF_8)); } catch (IOException e) { throw new IllegalStateException(e); } return out.toByteArray(); }
    /**
     * readNBytes asks for 4,194,305 bytes, one more than the 4 MiB cap, so output that is too
     * large shows up without inflating the rest. For example, data that inflates to 10 MB stops
     * after 4,194,305 bytes and throws, while exactly 4,194,304 bytes passes. Corrupt gzip input
     * also ends as IllegalStateException.
     */
    public static String gunzip(byte[] data) { try (var in = new GZIPInputStream(new ByteArrayInputStream(data))) { var bytes = in.readNBytes(4_194_305); if (bytes.length > 4_194_304) throw new IOException("Decompressed payload too large"); return new String(bytes, StandardCharsets.UTF_8); } catch (IOException e) { throw new IllegalStateException(e); } }
}
