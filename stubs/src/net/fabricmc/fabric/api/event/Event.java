// Stand-in for Fabric API's Event: listeners in registration order (phases run in the order they
// were first used), called through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    private final T invoker;

    private Event(Function<List<T>, T> factory) {
        this.invoker = factory.apply(new ListView());
    }

    public static <T> Event<T> create(Function<List<T>, T> factory) {
        return new Event<>(factory);
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public void register(Identifier phase, T listener) {
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** All listeners, phase by phase, as the invoker sees them at call time. */
    private final class ListView extends java.util.AbstractList<T> {
        @Override
        public T get(int index) {
            return all().get(index);
        }

        @Override
        public int size() {
            return all().size();
        }

        private List<T> all() {
            List<T> out = new ArrayList<>();
            phases.values().forEach(out::addAll);
            return out;
        }
    }
}
