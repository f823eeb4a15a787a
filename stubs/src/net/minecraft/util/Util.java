// Stand-in for the game's Util: shared executors and the millisecond clock.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker");
        t.setDaemon(true);
        return t;
    });

    private Util() {
    }

    public static final java.util.UUID NIL_UUID = new java.util.UUID(0L, 0L);

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    /**
     * The game keeps separate pools; here both share one.
     */
    public static ExecutorService ioPool() {
        return BACKGROUND;
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
