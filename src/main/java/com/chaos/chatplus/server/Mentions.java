/*
 * Gives a pinged player feedback: the configured mention sound, played at their position for them
 * alone, and, when enabled, an action-bar notice naming the sender.
 */
package com.chaos.chatplus.server;

import com.chaos.chatplus.Lang;
import com.chaos.chatplus.config.ChatConfig;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** Mention feedback: the sound and action bar for whoever got pinged. */
public final class Mentions {

    private Mentions() {
    }

    /** Pings one player: configured sound and optional action bar notice. */
    public static void ping(ServerPlayer target, ServerPlayer sender) {
        ChatConfig.Mentions cfg = ChatConfig.get().mentions;
        // A blank setting, or one that does not parse as an identifier, skips the sound; tryParse
        // returns null rather than throwing.
        Identifier sound = cfg.sound.isBlank() ? null : Identifier.tryParse(cfg.sound);
        if (sound != null) {
            // The packet goes only to the target's own connection at the target's coordinates,
            // with a random seed drawn from the target.
            target.connection.send(new ClientboundSoundPacket(
                    Holder.direct(SoundEvent.createVariableRangeEvent(sound)), SoundSource.PLAYERS,
                    target.getX(), target.getY(), target.getZ(), cfg.volume, cfg.pitch,
                    target.getRandom().nextLong()));
        }
        if (cfg.actionBar) {
            target.sendOverlayMessage(Lang.tr("mention.actionbar", sender.getDisplayName()));
        }
    }
}
