// Stand-in for the game's ChatType: a chat decoration (translation key, parameters, style) read
// from data/<namespace>/chat_type/<path>.json, as the game's registry holds it.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

public record ChatType(String translationKey, List<String> parameters, Style style) {
    public static final ResourceKey<ChatType> CHAT = create("chat");
    public static final ResourceKey<ChatType> MSG_COMMAND_INCOMING = create("msg_command_incoming");
    public static final ResourceKey<ChatType> MSG_COMMAND_OUTGOING = create("msg_command_outgoing");

    private static ResourceKey<ChatType> create(String name) {
        return ResourceKey.create(Registries.CHAT_TYPE, Identifier.withDefaultNamespace(name));
    }

    public static Bound bind(ResourceKey<ChatType> key, CommandSourceStack source) {
        return new Bound(key, source.getDisplayName(), Optional.empty());
    }

    public static Bound bind(ResourceKey<ChatType> key, ServerPlayer player) {
        return new Bound(key, player.getDisplayName(), Optional.empty());
    }

    /** The registry entry of this key, read from its data file. */
    public static ChatType lookup(ResourceKey<ChatType> key) {
        Identifier id = key.location();
        String path = "/data/" + id.getNamespace() + "/chat_type/" + id.getPath() + ".json";
        try (InputStream in = ChatType.class.getResourceAsStream(path)) {
            JsonObject chat = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("chat");
            Style style = Style.EMPTY;
            JsonObject s = chat.getAsJsonObject("style");
            // Only color and italic are read from the style here, while the game reads every style
            // field the file gives.
            if (s != null && s.has("color")) {
                style = style.withColor(Integer.parseInt(s.get("color").getAsString().substring(1), 16));
            }
            if (s != null && s.has("italic")) style = style.withItalic(s.get("italic").getAsBoolean());
            return new ChatType(chat.get("translation_key").getAsString(),
                    chat.getAsJsonArray("parameters").asList().stream().map(JsonElement::getAsString).toList(), style);
        } catch (Exception e) {
            throw new IllegalStateException("Unknown chat type " + id, e);
        }
    }

    public record Bound(ResourceKey<ChatType> chatType, Component name, Optional<Component> targetName) {
        public Bound withTargetName(Component target) {
            return new Bound(chatType, name, Optional.of(target));
        }

        /** The full chat line for this content. */
        public Component decorate(Component content) {
            // Each call reads the data file again; the game's Bound keeps a registry holder of the
            // chat type instead of a key.
            ChatType type = lookup(chatType);
            Object[] args = type.parameters().stream().map(p -> switch (p) {
                case "sender" -> name;
                case "target" -> targetName.orElse(Component.empty());
                default -> content;
            }).toArray();
            return Component.translatable(type.translationKey(), args).setStyle(type.style());
        }
    }
}
