// Stand-in for the game's login cookie handed from configuration to play.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

public record CommonListenerCookie(GameProfile gameProfile) {
}
