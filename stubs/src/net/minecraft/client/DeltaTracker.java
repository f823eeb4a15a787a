// Stand-in for the game's DeltaTracker: how far between two ticks a frame is.
package net.minecraft.client;

public interface DeltaTracker {
    /** Frames are drawn on whole ticks. */
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
