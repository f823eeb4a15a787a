// Stand-in for the game's Item: an item kind, known by its id; its English name comes from the id.
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public record Item(Identifier id, Rarity rarity) {
    public static Item of(String id) {
        Identifier key = Identifier.parse(id);
        // As in the game, enchanted-looking kinds are rarer.
        Rarity rarity = key.getPath().startsWith("netherite") || key.getPath().contains("elytra") ? Rarity.EPIC
                : key.getPath().startsWith("diamond") ? Rarity.RARE : Rarity.COMMON;
        return new Item(key, rarity);
    }

    public Component getName() {
        StringBuilder name = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return Component.translatableWithFallback("item." + id.getNamespace() + "." + id.getPath(), name.toString());
    }

    /** What a tooltip may consult about the world. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        static TooltipContext of(Level level) {
            return EMPTY;
        }
    }
}
