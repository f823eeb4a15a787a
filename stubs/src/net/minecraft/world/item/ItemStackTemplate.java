// Stand-in for the game's ItemStackTemplate: an immutable description of a stack, as an item
// hover carries it.
package net.minecraft.world.item;

import com.google.gson.JsonObject;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

import org.jetbrains.annotations.Nullable;

public record ItemStackTemplate(Item item, int count, @Nullable Component customName) {
    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack");
        return new ItemStackTemplate(stack.getItem(), stack.getCount(),
                stack.has(DataComponents.CUSTOM_NAME) ? stack.getHoverName() : null);
    }

    public ItemStack create() {
        ItemStack out = new ItemStack(item, count);
        out.set(DataComponents.CUSTOM_NAME, customName);
        return out;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", item.id().toString());
        o.addProperty("count", count);
        if (customName != null) o.add("name", ComponentSerialization.toJson(customName));
        return o;
    }

    public static ItemStackTemplate fromJson(JsonObject o) {
        return new ItemStackTemplate(Item.of(o.get("id").getAsString()), o.get("count").getAsInt(),
                o.has("name") ? ComponentSerialization.fromJson(o.get("name")) : null);
    }
}
