// Stand-in for the game's ConnectScreen. The stand-in client never dials a server: the host joins
// it to the in-process server itself, so starting a connection does nothing.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.jetbrains.annotations.Nullable;

public final class ConnectScreen {
    private ConnectScreen() {
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                       boolean quickPlay, @Nullable Object transferState) {
    }
}
