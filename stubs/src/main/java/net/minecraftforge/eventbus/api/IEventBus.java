// Stand-in for the host's (Forge) class net.minecraftforge.eventbus.api.IEventBus: only what the mod calls.
package net.minecraftforge.eventbus.api;

import java.io.Serializable;
import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is read from the listener lambda (which the compiler makes serializable). */
    <T extends Event> void addListener(Listener<T> listener);

    <T extends Event> void addListener(EventPriority priority, Listener<T> listener);

    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);

    /** Dispatches to every listener whose type the event is an instance of; true if cancelled. */
    boolean post(Event event);

    interface Listener<T> extends Consumer<T>, Serializable {
    }
}
