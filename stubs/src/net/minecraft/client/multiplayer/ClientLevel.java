// Stand-in for the game's ClientLevel: the world the local player is in.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
}
