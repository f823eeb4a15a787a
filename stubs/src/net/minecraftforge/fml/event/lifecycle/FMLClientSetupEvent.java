// Stand-in for Forge's client setup event; enqueued work runs when the host finishes the setup.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class FMLClientSetupEvent {
    private final List<Runnable> work = new ArrayList<>();

    public static EventBus<FMLClientSetupEvent> getBus(BusGroup group) {
        return group.bus(FMLClientSetupEvent.class);
    }

    public void enqueueWork(Runnable task) {
        work.add(task);
    }

    public void runWork() {
        work.forEach(Runnable::run);
    }
}
