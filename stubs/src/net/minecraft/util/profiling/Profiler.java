// Stand-in for the game's profiler: sections are accepted and ignored.
package net.minecraft.util.profiling;

public final class Profiler {
    private static final Profiler INSTANCE = new Profiler();

    public static Profiler get() {
        return INSTANCE;
    }

    public void push(String name) {
    }

    public void pop() {
    }
}
