/*
 * Reads manifest metadata, collects the classes marked as startup initializers, and creates each
 * one after its declared dependencies, caching the value each create call returns. One shared
 * instance is obtained through getInstance. discoverInitializers passes every found class to
 * doInitialize. doInitialize recurses into dependencies, uses the dependencyTree set to detect
 * cycles, and stores results in initialized so a class is not created again once its value is
 * stored.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import br.com.cymera.crianca.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Finds the startup components listed in the manifest metadata and initializes them,
 * dependencies first, keeping each created value.
 */
public final class StartupManager {
    public static final Object lock = new Object();
    public static volatile StartupManager instance;
    public final Context appContext;
    public final HashSet<Class<?>> discoveredClasses;
    public final HashMap<Class<?>, Object> initialized;

    public StartupManager(Context context) {
        // Only the application context is kept, so every create call receives that context.
        this.appContext = context.getApplicationContext();
        this.discoveredClasses = new HashSet<>();
        this.initialized = new HashMap<>();
    }

    /**
     * The first caller's context decides the instance; contexts passed in later calls are ignored.
     */
    public static StartupManager getInstance(Context context) {
        // Double checked locking.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new StartupManager(context);
                }
            }
        }
        return instance;
    }

    public final void discoverInitializers(Bundle bundle) {
        String startup = appContext.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                // One path set is shared by all top-level calls. Each successful initialization
                // removes its class again, so the set is empty between them.
                HashSet<Class<?>> providers = new HashSet<>();
                for (String key : bundle.keySet()) {
                    // Only metadata entries whose value equals the androidx_startup string are
                    // treated as class names. Class names that are not Initializer types are
                    // skipped.
                    if (startup.equals(bundle.getString(key, null))) {
                        Class<?> clazz = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            discoveredClasses.add(clazz);
                        }
                    }
                }
                // discoveredClasses keeps growing across calls and is walked again each time.
                // Classes that are already initialized just return their stored value.
                for (Class<?> clazz : discoveredClasses) {
                    doInitialize(clazz, providers);
                }
            } catch (ClassNotFoundException exception) {
                throw new StartupException(exception);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public final Object doInitialize(Class<?> clazz, HashSet<Class<?>> dependencyTree) {
        boolean tracing = Trace.isEnabled();
        Object result;
        try {
            if (tracing) {
                Trace.beginSection(clazz.getSimpleName());
            }
            // A class still on the path depends on itself through its own dependencies. Example: A
            // needs B and B needs A. A is added, then B, and B reaches A, so this throws. The
            // exception is wrapped in StartupException at each level on the way out.
            if (dependencyTree.contains(clazz)) {
                throw new IllegalStateException(
                        "Cannot initialize " + clazz.getName() + ". Cycle detected.");
            }
            if (!initialized.containsKey(clazz)) {
                dependencyTree.add(clazz);
                try {
                    // Requires a no-argument constructor. Any reflection error, or any failure in
                    // dependencies or create, is rethrown as StartupException.
                    Initializer component = (Initializer) clazz.getDeclaredConstructor().newInstance();
                    List<Class<?>> dependencies = component.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class<?> dependency : dependencies) {
                            if (!initialized.containsKey(dependency)) {
                                doInitialize(dependency, dependencyTree);
                            }
                        }
                    }
                    // All dependencies are in initialized before create runs, but their values are
                    // not passed in; create receives only the application context.
                    result = component.create(appContext);
                    dependencyTree.remove(clazz);
                    initialized.put(clazz, result);
                } catch (Throwable throwable) {
                    throw new StartupException(throwable);
                }
            } else {
                result = initialized.get(clazz);
            }
        } finally {
            Trace.endSection();
        }
        return result;
    }
}
