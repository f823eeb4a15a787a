/*
 * Holds what the client knows about the current server in static fields: feature flags, mention
 * settings, the emoji catalogue and the player's prefix. setInfo fills them from a gzipped JSON
 * payload and sets serverMod only after parsing succeeds. reset restores the disconnected
 * defaults. Several feature getters also require serverMod, so a server that never sent info reads
 * as having those features off.
 */
package com.chaos.chatplus.client;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.net.ChatPayloads;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class ClientState {

    /**
     * code() gives the chat form; for example, the name smile becomes ":smile:". matches is a
     * case-sensitive prefix test on the name and on every alias.
     */
    public record ClientEmoji(String name, List<String> aliases, String category,
                              int codepoint, boolean builtin) {
        public String code() {
            return ":" + name + ":";
        }

        public boolean matches(String query) {
            if (name.startsWith(query)) return true;
            for (String a : aliases) {
                if (a.startsWith(query)) return true;
            }
            return false;
        }
    }

    private static boolean serverMod;
    private static boolean items;
    private static boolean shots;
    private static boolean upload;
    private static boolean mentions = true;
    private static boolean pack;
    private static boolean blurShots;
    private static boolean gifs;
    private static String gifSource = "";
    private static String klipyKey = "";
    private static int mentionColor = 0x7AA2FF;
    private static int maxShotKb = 512;
    private static List<String> specialMentions = List.of();
    private static List<ClientEmoji> emojis = List.of();
    private static Map<String, ClientEmoji> byName = Map.of();
    private static Map<Integer, ClientEmoji> byCodepoint = Map.of();
    @Nullable
    private static Component prefix;
    @Nullable
    private static String dmTarget;
    @Nullable
    private static Component prefixFallback;

    private ClientState() {
    }

    /**
     * If any step throws (bad gzip, wrong JSON shape, a missing emoji key), the catch logs it.
     * Fields assigned before the failure keep their new values, and serverMod is not set by this
     * call.
     */
    public static void setInfo(byte[] data) {
        try {
            JsonObject o = JsonParser.parseString(ChatPayloads.gunzip(data)).getAsJsonObject();
            items = bool(o, "items");
            shots = bool(o, "shots");
            upload = bool(o, "upload");
            // Absent keys read as false through bool, including mentions, whose field default is
            // true.
            mentions = bool(o, "mentions");
            pack = bool(o, "pack");
            blurShots = bool(o, "blurShots");
            gifs = bool(o, "gifs");
            gifSource = o.has("gifSource") ? o.get("gifSource").getAsString() : "";
            klipyKey = o.has("klipyKey") ? o.get("klipyKey").getAsString() : "";
            mentionColor = o.has("mentionColor") ? o.get("mentionColor").getAsInt() : 0x7AA2FF;
            maxShotKb = o.has("maxShotKb") ? o.get("maxShotKb").getAsInt() : 512;
            List<String> special = new ArrayList<>();
            if (o.has("specialMentions")) {
                o.getAsJsonArray("specialMentions").forEach(e -> special.add(e.getAsString()));
            }
            specialMentions = List.copyOf(special);
            List<ClientEmoji> list = new ArrayList<>();
            Map<String, ClientEmoji> names = new HashMap<>();
            Map<Integer, ClientEmoji> cps = new HashMap<>();
            if (o.has("emojis")) {
                for (JsonElement el : o.getAsJsonArray("emojis")) {
                    JsonObject j = el.getAsJsonObject();
                    List<String> aliases = new ArrayList<>();
                    // Emoji entries use short keys: n name, a aliases, c category, p codepoint and
                    // b builtin. A missing key throws, and the catch below handles it.
                    j.getAsJsonArray("a").forEach(a -> aliases.add(a.getAsString()));
                    ClientEmoji e = new ClientEmoji(j.get("n").getAsString(), List.copyOf(aliases),
                            j.get("c").getAsString(), j.get("p").getAsInt(), j.get("b").getAsBoolean());
                    list.add(e);
                    // For duplicate names or codepoints the maps keep the last entry, while the
                    // list keeps both.
                    names.put(e.name(), e);
                    cps.put(e.codepoint(), e);
                }
            }
            // The lookup tables are swapped in only after the whole array has parsed, so a bad
            // entry leaves the previous emoji set in place.
            emojis = List.copyOf(list);
            byName = names;
            byCodepoint = cps;
            serverMod = true;
        } catch (Exception e) {
            ChaosChatPlus.LOGGER.warn("Información del servidor no válida", e);
        }
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    public static void setPrefix(@Nullable Component prefix, @Nullable Component fallback) {
        ClientState.prefix = prefix;
        ClientState.prefixFallback = fallback;
    }

    public static void reset() {
        serverMod = items = shots = upload = gifs = blurShots = pack = false;
        mentions = true;
        gifSource = klipyKey = "";
        specialMentions = List.of();
        emojis = List.of();
        byName = Map.of();
        byCodepoint = Map.of();
        prefix = null;
        prefixFallback = null;
        dmTarget = null;
    }

    public static boolean serverMod() {
        return serverMod;
    }

    public static boolean items() {
        return serverMod && items;
    }

    public static boolean shots() {
        return serverMod && shots;
    }

    public static boolean upload() {
        // ChatClicks.filesDropped checks this before it opens the emoji upload screen for a
        // dropped PNG.
        return serverMod && upload;
    }

    public static boolean mentions() {
        return mentions;
    }

    public static boolean pack() {
        return pack;
    }

    public static boolean gifs() {
        return serverMod && gifs;
    }

    public static String klipyKey() {
        return klipyKey;
    }

    public static String gifSource() {
        return gifSource;
    }

    public static boolean blurShots() {
        return blurShots;
    }

    public static int mentionColor() {
        return mentionColor;
    }

    public static int maxShotKb() {
        return maxShotKb;
    }

    public static List<String> specialMentions() {
        return specialMentions;
    }

    public static List<ClientEmoji> emojis() {
        return emojis;
    }

    @Nullable
    public static ClientEmoji emoji(String name) {
        // The query is lower-cased with the ROOT locale before the lookup, so "Smile" looks up the
        // key "smile".
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    @Nullable
    public static String dmTarget() {
        return dmTarget;
    }

    public static void setDmTarget(@Nullable String name) {
        dmTarget = name;
    }

    public static String dmTargetOrEmpty() {
        return dmTarget == null ? "" : dmTarget;
    }

    @Nullable
    public static ClientEmoji emojiByCodepoint(int codepoint) {
        return byCodepoint.get(codepoint);
    }

    /** Con ChaosRanks se usa su prefijo; si no, el de respaldo. */
    @Nullable
    public static Component prefix() {
        // setPrefix stores both prefixes from the SelfPrefix payload. This getter picks one based
        // on CHAOS_RANKS, and either one may be null.
        return ChaosChatPlusClient.CHAOS_RANKS ? prefix : prefixFallback;
    }
}
