/*
 * Holds the mod id, a helper that builds identifiers in that namespace, and the server entry
 * points. initialize registers the network receivers. serverStarted loads the config first and
 * throws, stopping startup, when that load reports failure. It then starts resource reloading,
 * loads the emoji and GIF registries, rebuilds the font and cleans orphan teams.
 */
package com.chaos.chatplus;

import com.chaos.chatplus.compat.ChaosRanksCompat;
import com.chaos.chatplus.config.ChatConfig;
import com.chaos.chatplus.emoji.EmojiRegistry;
import com.chaos.chatplus.gif.GifRegistry;
import com.chaos.chatplus.pack.FontSync;
import com.chaos.chatplus.server.ChatServer;
import com.chaos.chatplus.server.ResourceReload;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChaosChatPlus {

    public static final String MOD_ID = "chaoschatplus";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    public static void initialize() {
        ChatServer.registerReceivers();
    }

    public static void serverStarted(MinecraftServer server) {
        if (!ChatConfig.load()) {
            throw new IllegalStateException("Corrige config/chaoschatplus/config.json antes de iniciar el servidor");
        }
        ResourceReload.start();
        EmojiRegistry.load();
        GifRegistry.load();
        FontSync.rebuild();
        ChaosRanksCompat.cleanOrphanTeams(server);
    }
}
