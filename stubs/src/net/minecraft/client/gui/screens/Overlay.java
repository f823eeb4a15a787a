// Stand-in for the game's Overlay (the loading overlay over screens).
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
