// Stand-in for the game's NameAndId: a profile's id and name.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) {
        this(profile.id(), profile.name());
    }
}
