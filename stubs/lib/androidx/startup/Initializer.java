// Stand-in for androidx.startup:startup-runtime (Initializer), not the library: the interface
// app.startup.StartupManager instantiates, written from that caller.
package androidx.startup;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

/** A component created at startup after the initializers it depends on. */
public interface Initializer<T> {
    @NonNull
    T create(@NonNull Context context);

    @NonNull
    List<Class<? extends Initializer<?>>> dependencies();
}
