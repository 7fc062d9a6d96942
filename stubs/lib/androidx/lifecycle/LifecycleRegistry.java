// Stand-in for androidx.lifecycle:lifecycle-runtime (LifecycleRegistry), not the library: a small
// registry written from its callers. Lifecycle, LifecycleOwner, the State/Event enums and
// Lifecycling come from the real lifecycle-common jar.
package androidx.lifecycle;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Holds a current state and moves every observer through the events up or down to it. */
public class LifecycleRegistry extends Lifecycle {
    private final WeakReference<LifecycleOwner> owner;
    private final LinkedHashMap<LifecycleObserver, ObserverState> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(@NonNull LifecycleOwner provider) {
        owner = new WeakReference<>(provider);
    }

    @NonNull
    @Override
    public State getCurrentState() {
        return state;
    }

    public void setCurrentState(@NonNull State next) {
        if (state == next) return;
        if (state == State.INITIALIZED && next == State.DESTROYED) {
            throw new IllegalStateException("no event down from INITIALIZED");
        }
        state = next;
        sync();
    }

    public void handleLifecycleEvent(@NonNull Event event) {
        setCurrentState(event.getTargetState());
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

    public int getObserverCount() {
        return observers.size();
    }

    /** Steps each observer still registered one event at a time toward the current state. */
    private void sync() {
        LifecycleOwner source = owner.get();
        if (source == null) return;
        for (Map.Entry<LifecycleObserver, ObserverState> entry : new ArrayList<>(observers.entrySet())) {
            ObserverState holder = entry.getValue();
            while (holder.state != state && observers.get(entry.getKey()) == holder) {
                Event event = holder.state.compareTo(state) < 0
                        ? Event.upFrom(holder.state) : Event.downFrom(holder.state);
                if (event == null) break;
                holder.state = event.getTargetState();
                holder.observer.onStateChanged(source, event);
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
