// Stand-in for the game's Registries: registry keys.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.ChatType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registries {
    public static final ResourceKey<Registry<ChatType>> CHAT_TYPE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("chat_type"));

    private Registries() {
    }
}
