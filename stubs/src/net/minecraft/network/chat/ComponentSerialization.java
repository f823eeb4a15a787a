// Stand-in for the game's ComponentSerialization: components on the wire, as JSON text (the
// stand-in's own shape) in a UTF-8 string.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.netty.buffer.ByteBuf;

import java.net.URI;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStackTemplate;

public final class ComponentSerialization {
    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(262144);

    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC =
            StreamCodec.of((buf, c) -> TEXT.encode(buf, toJson(c).toString()),
                    buf -> fromJson(JsonParser.parseString(TEXT.decode(buf))));
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> TRUSTED_OPTIONAL_STREAM_CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeBoolean(value.isPresent());
                value.ifPresent(c -> TRUSTED_STREAM_CODEC.encode(buf, c));
            }, buf -> buf.readBoolean() ? Optional.of(TRUSTED_STREAM_CODEC.decode(buf)) : Optional.empty());

    private ComponentSerialization() {
    }

    public static JsonElement toJson(Component c) {
        JsonObject o = new JsonObject();
        if (c.getContents() instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
            JsonArray with = new JsonArray();
            for (Object arg : t.getArgs()) {
                with.add(arg instanceof Component a ? toJson(a) : new JsonPrimitive(String.valueOf(arg)));
            }
            o.add("with", with);
        } else {
            // Any other contents type fails this cast, while the game also writes keybind, score,
            // selector and NBT contents.
            o.addProperty("text", ((PlainTextContents) c.getContents()).text());
        }
        Style s = c.getStyle();
        // Colour is written as a bare integer, while the game writes a "#RRGGBB" string or a
        // colour name.
        if (s.color != null) o.addProperty("color", s.color.getValue());
        if (s.bold != null) o.addProperty("bold", s.bold);
        if (s.italic != null) o.addProperty("italic", s.italic);
        if (s.underlined != null) o.addProperty("underlined", s.underlined);
        if (s.insertion != null) o.addProperty("insertion", s.insertion);
        if (s.font instanceof FontDescription.Resource r) o.addProperty("font", r.id().toString());
        // Click and hover events become flat keys of the component here; the game nests them as
        // click_event and hover_event objects with an action field, and also keeps
        // copy_to_clipboard, which is not written here.
        if (s.clickEvent instanceof ClickEvent.RunCommand r) o.addProperty("run_command", r.command());
        if (s.clickEvent instanceof ClickEvent.SuggestCommand r) o.addProperty("suggest_command", r.command());
        if (s.clickEvent instanceof ClickEvent.OpenUrl r) o.addProperty("open_url", r.uri().toString());
        if (s.clickEvent instanceof ClickEvent.OpenFile r) o.addProperty("open_file", r.path());
        if (s.hoverEvent instanceof HoverEvent.ShowText h) o.add("show_text", toJson(h.value()));
        if (s.hoverEvent instanceof HoverEvent.ShowItem h) o.add("show_item", h.item().toJson());
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            c.getSiblings().forEach(sib -> extra.add(toJson(sib)));
            o.add("extra", extra);
        }
        return o;
    }

    public static Component fromJson(JsonElement e) {
        if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
        JsonObject o = e.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            JsonArray with = o.getAsJsonArray("with");
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) args[i] = fromJson(with.get(i));
            c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(),
                    o.has("fallback") ? o.get("fallback").getAsString() : null, args));
        } else {
            c = Component.literal(o.get("text").getAsString());
        }
        Style s = Style.EMPTY;
        if (o.has("color")) s = s.withColor(o.get("color").getAsInt());
        if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
        if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
        if (o.has("insertion")) s = s.withInsertion(o.get("insertion").getAsString());
        if (o.has("font")) s = s.withFont(new FontDescription.Resource(Identifier.parse(o.get("font").getAsString())));
        if (o.has("run_command")) s = s.withClickEvent(new ClickEvent.RunCommand(o.get("run_command").getAsString()));
        if (o.has("suggest_command")) s = s.withClickEvent(new ClickEvent.SuggestCommand(o.get("suggest_command").getAsString()));
        if (o.has("open_url")) s = s.withClickEvent(new ClickEvent.OpenUrl(URI.create(o.get("open_url").getAsString())));
        if (o.has("open_file")) s = s.withClickEvent(new ClickEvent.OpenFile(o.get("open_file").getAsString()));
        if (o.has("show_text")) s = s.withHoverEvent(new HoverEvent.ShowText(fromJson(o.get("show_text"))));
        if (o.has("show_item")) s = s.withHoverEvent(new HoverEvent.ShowItem(ItemStackTemplate.fromJson(o.getAsJsonObject("show_item"))));
        c.setStyle(s);
        if (o.has("extra")) o.getAsJsonArray("extra").forEach(x -> c.append(fromJson(x)));
        return c;
    }
}
