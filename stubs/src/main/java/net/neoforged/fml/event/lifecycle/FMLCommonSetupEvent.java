// Stand-in for FML (not served here): only the members this mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Common setup; work enqueued here is run by the launcher on the main thread after the event. */
public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public void enqueueWork(Runnable task) {
        work.add(task);
    }

    /** Runs the enqueued work in order (the launcher calls it). */
    public void runEnqueuedWork() {
        work.forEach(Runnable::run);
    }
}
