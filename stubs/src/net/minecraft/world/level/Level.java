// Stand-in for the game's Level: a world.
package net.minecraft.world.level;

public abstract class Level {
}
