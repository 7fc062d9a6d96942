// Stand-in for androidx.lifecycle:lifecycle-runtime (LifecycleRegistry), not the library: a small
// registry written from its callers. Lifecycle, LifecycleOwner, the State/Event enums and
// Lifecycling come from the real lifecycle-common jar.
package androidx.lifecycle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Holds a current state and moves every observer through the events up or down to it. */
public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private final LinkedHashMap<LifecycleObserver, ObserverState> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(@NonNull LifecycleOwner provider) {
        owner = provider;
    }

    @NonNull
    @Override
    public State getCurrentState() {
        return state;
    }

    public void handleLifecycleEvent(@NonNull Event event) {
        // No main-thread check, and observers stay after DESTROYED; the library asserts the main
        // thread and drops every observer once DESTROYED.
        state = event.getTargetState();
        sync();
    }

    @Override
    public void addObserver(@NonNull LifecycleObserver observer) {
        if (observers.containsKey(observer)) return;
        ObserverState holder = new ObserverState(observer,
                state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        observers.put(observer, holder);
        sync();
    }

    @Override
    public void removeObserver(@NonNull LifecycleObserver observer) {
        observers.remove(observer);
    }

    /** Steps each observer still registered one event at a time toward the current state. */
    private void sync() {
        // Observers move in registration order both ways; the library walks them in reverse when
        // moving down.
        for (Map.Entry<LifecycleObserver, ObserverState> entry : new ArrayList<>(observers.entrySet())) {
            ObserverState holder = entry.getValue();
            while (holder.state != state && observers.get(entry.getKey()) == holder) {
                Event event = holder.state.compareTo(state) < 0
                        ? Event.upFrom(holder.state) : Event.downFrom(holder.state);
                if (event == null) break;
                holder.state = event.getTargetState();
                holder.observer.onStateChanged(owner, event);
            }
        }
    }

    private static final class ObserverState {
        final LifecycleEventObserver observer;
        State state;

        ObserverState(LifecycleObserver observer, State initial) {
            this.observer = Lifecycling.lifecycleEventObserver(observer);
            this.state = initial;
        }
    }
}
