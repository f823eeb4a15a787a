// Stand-in for the game's RandomSource.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
    private final Random random = new Random();

    public long nextLong() {
        return random.nextLong();
    }
}
