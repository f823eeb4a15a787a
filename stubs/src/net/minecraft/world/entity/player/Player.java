// Stand-in for the game's Player: a named player with an inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public abstract class Player {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();

    protected Player(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public Component getName() {
        return Component.literal(profile.name());
    }

    /** The name as chat shows it. */
    public Component getDisplayName() {
        // Plain name in this stub; the game adds team formatting and a hover showing the player.
        return Component.literal(profile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }
}
