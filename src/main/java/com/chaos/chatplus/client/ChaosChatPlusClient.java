/*
 * Client entry points. initialize either switches the client to vanilla mode, or loads preferences
 * and registers one handler per server payload type; each handler hops onto the client thread with
 * execute before it touches caches or UI state. disconnect clears those caches and state. The tick
 * hooks drive screenshot capture and the GIF cache only while ACTIVE is true.
 */
package com.chaos.chatplus.client;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.client.ui.GifPanel;
import com.chaos.chatplus.net.ChatPayloads;
import com.chaos.chatplus.platform.Platform;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChaosChatPlusClient {

    /** Falso cuando el cliente se fuerza a modo vanilla y no usa el mod. */
    public static boolean ACTIVE = true;

    /** Si ChaosRanks está presente, se usa su prefijo en lugar del de respaldo. */
    public static final boolean CHAOS_RANKS = Platform.get().loaded("chaosranks");

    public static void initialize() {
        // Con forceVanilla el cliente no carga preferencias ni instala receptores.
        if (Boolean.getBoolean("chaoschatplus.forceVanilla")) {
            ACTIVE = false;
            ChaosChatPlus.LOGGER.info("Chaos ChatPlus en modo vanilla (forceVanilla): el cliente no usa el mod");
            return;
        }
        ClientPrefs.load();
        ClientNetwork.registerGlobalReceiver(ChatPayloads.FontPart.TYPE,
                (payload, context) -> context.client().execute(
                        () -> FontInjector.accept(payload.part(), payload.parts(), payload.data())));
        ClientNetwork.registerGlobalReceiver(ChatPayloads.ServerInfo.TYPE,
                (payload, context) -> context.client().execute(() -> ClientState.setInfo(payload.data())));
        ClientNetwork.registerGlobalReceiver(ChatPayloads.EmojiImage.TYPE,
                (payload, context) -> context.client().execute(() -> EmojiTextures.accept(payload.name(), payload.png())));
        ClientNetwork.registerGlobalReceiver(ChatPayloads.SelfPrefix.TYPE,
                (payload, context) -> context.client().execute(
                        () -> ClientState.setPrefix(payload.prefix().orElse(null), payload.fallback().orElse(null))));
        ClientNetwork.registerGlobalReceiver(ChatPayloads.ShotData.TYPE,
                (payload, context) -> context.client().execute(() -> ShotCache.accept(payload)));
        ClientNetwork.registerGlobalReceiver(ChatPayloads.GifResults.TYPE,
                (payload, context) -> context.client().execute(() -> GifPanel.accept(payload.data())));
        ClientNetwork.registerGlobalReceiver(ChatPayloads.GifData.TYPE,
                (payload, context) -> context.client().execute(() -> GifCache.accept(payload)));
    }

    /**
     * Clears the per-server caches and state so that emojis, prefixes, shots and GIFs from the
     * previous server do not carry over to the next connection.
     */
    public static void disconnect() {
        GifCache.clear();
        FontInjector.clear();
        GifPanel.reset();
        ClientState.reset();
        EmojiTextures.clear();
        ShotCache.clear();
    }

    public static void startTick(Minecraft client) {
        if (!ACTIVE) return;
        ShotCapture.startTick(client);
    }

    public static void endTick(Minecraft client) {
        // The test hooks run before the ACTIVE check, so they still tick in vanilla mode.
        RuntimeTest.tick(client);
        if (SelfTest.enabled()) {
            SelfTest.tick(client);
        }
        if (!ACTIVE) return;
        ShotCapture.tick(client);
        GifCache.tick();
    }
}
