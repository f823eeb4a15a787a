/*
 * Describes one GIF with its size and source, and converts it to and from a JSON object and a
 * pipe-separated string.
 */
package com.chaos.chatplus.gif;

import com.google.gson.JsonObject;

/**
 * A GIF entry. Ids starting with {@code local:} mark local GIFs.
 */
public record GifInfo(String id, String name, String url, int width, int height, String page) {

    public static final String LOCAL = "local:";

    public boolean local() {
        return id.startsWith(LOCAL);
    }

    /**
     * The page field is not written, and fromJson rebuilds it as an empty string.
     */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("url", url);
        o.addProperty("w", width);
        o.addProperty("h", height);
        return o;
    }

    public static GifInfo fromJson(JsonObject o) {
        return new GifInfo(o.get("id").getAsString(), o.get("name").getAsString(),
                o.get("url").getAsString(), o.get("w").getAsInt(), o.get("h").getAsInt(), "");
    }

    // Pipe-separated wire format; the name comes last with its pipes replaced.
    public String encode() {
        // For example, id local:a at 32x16 with url u and name A|B encodes as local:a|32|16|u|A B.
        return id + "|" + width + "|" + height + "|" + url + "|" + name.replace('|', ' ');
    }

    public static GifInfo decode(String s) {
        // The limit of 5 keeps everything after the fourth pipe in the name. A string with fewer
        // than five fields, a non-numeric size, or a width or height outside 1 to 4096 yields
        // null.
        String[] parts = s.split("\\|", 5);
        if (parts.length < 5) {
            return null;
        }
        try {
            int width = Integer.parseInt(parts[1]);
            int height = Integer.parseInt(parts[2]);
            if (width < 1 || height < 1 || width > 4096 || height > 4096) {
                return null;
            }
            return new GifInfo(parts[0], parts[4], parts[3], Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), "");
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
