// Stand-in for the host's (Forge) class net.minecraftforge.eventbus.EventBus: only what the mod calls.
package net.minecraftforge.eventbus;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Event bus: listeners ordered by priority (then registration), dispatched by event type. */
public class EventBus implements IEventBus {
    protected record Entry(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
    }

    protected final List<Entry> listeners = new ArrayList<>();

    @Override
    public <T extends Event> void addListener(Listener<T> listener) {
        addListener(EventPriority.NORMAL, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Listener<T> listener) {
        // Unlike Forge, which reads the event type from a plain Consumer's generic signature, this
        // stub needs the listener to be a lambda or method reference; any other listener object
        // fails eventType with IllegalArgumentException.
        add(new Entry(eventType(listener), priority, false, e -> ((Consumer<Event>) (Consumer<?>) listener).accept(e)));
    }

    /** Reads the listener's parameter type from the lambda's serialized form. */
    protected static Class<?> eventType(Object lambda) {
        try {
            Method m = lambda.getClass().getDeclaredMethod("writeReplace");
            m.setAccessible(true);
            SerializedLambda sl = (SerializedLambda) m.invoke(lambda);
            String sig = sl.getInstantiatedMethodType();
            String name = sig.substring(sig.indexOf("(L") + 2, sig.indexOf(';')).replace('/', '.');
            return Class.forName(name, false, lambda.getClass().getClassLoader());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("Cannot resolve the event type of listener " + lambda, e);
        }
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        // Registering the same target twice adds its methods twice here, so each event reaches
        // them twice; Forge ignores a target it has already registered.
        for (Method m : cls.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("Bad @SubscribeEvent method " + m);
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            add(new Entry(m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), e -> {
                try {
                    m.invoke(receiver, e);
                } catch (java.lang.reflect.InvocationTargetException ex) {
                    Throwable c = ex.getCause();
                    if (c instanceof RuntimeException r) throw r;
                    if (c instanceof Error err) throw err;
                    throw new RuntimeException(c);
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                }
            }));
        }
    }

    protected synchronized void add(Entry entry) {
        listeners.add(entry);
        listeners.sort(Comparator.comparing(Entry::priority));
    }

    @Override
    public boolean post(Event event) {
        List<Entry> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Entry entry : snapshot) {
            if (!entry.type().isInstance(event)) continue;
            if (event.isCanceled() && !entry.receiveCanceled()) continue;
            // A listener's exception propagates straight out of post here; Forge first passes it
            // to the bus's exception handler, then rethrows it.
            entry.call().accept(event);
        }
        return event.isCanceled();
    }
}
