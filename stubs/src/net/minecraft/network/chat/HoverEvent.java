// Stand-in for the game's HoverEvent: text or item shown on hover.
package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStackTemplate;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }

    record ShowItem(ItemStackTemplate item) implements HoverEvent {
    }
}
