// Stand-in for the game's DamageSource: who killed a player and with what.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public record DamageSource(@Nullable ServerPlayer killer, ItemStack weapon) {
    /** The game's death line: "death.attack.player[.item]" with victim, killer and weapon. */
    public Component getLocalizedDeathMessage(ServerPlayer victim) {
        if (killer == null) {
            return Component.translatable("death.attack.generic", victim.getDisplayName());
        }
        if (weapon.isEmpty() || !weapon.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) {
            return Component.translatable("death.attack.player", victim.getDisplayName(), killer.getDisplayName());
        }
        return Component.translatable("death.attack.player.item", victim.getDisplayName(), killer.getDisplayName(),
                weapon.getDisplayName());
    }
}
