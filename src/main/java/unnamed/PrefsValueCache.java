/*
 * Caches the full contents of one SharedPreferences file per name and answers lookups from a
 * single getAll snapshot. getOrCreate keeps one instance per name in a static map; each instance
 * registers a change listener that drops the snapshot and runs the supplied callback, so the next
 * getValue reloads. unregisterAll detaches every listener and empties the map.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PrefsValueCache implements KeyValueSource {
    /**
     * Guarded by the class lock, which getOrCreate takes explicitly and unregisterAll takes as a
     * static synchronized method.
     */
    public static final Map<String, PrefsValueCache> instances = new ArrayMap<>();

    public final SharedPreferences prefs;
    public final Runnable onChange;
    public final Object lock = new Object();
    public final List<Object> pendingListeners = new ArrayList<>();
    /**
     * Clearing under the same lock as the load in getValue stops a load in progress from
     * publishing a snapshot older than this change.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (prefs, key) -> {
        synchronized (lock) {
            cachedValues = null;
            PrefsValueCache.this.onChange.run();
        }
        synchronized (this) {
            Iterator<Object> iterator = pendingListeners.iterator();
            // No listener is ever registered; an entry here is a failure
            if (iterator.hasNext()) {
                ListenerUtils.unwrap(iterator.next());
                throw null;
            }
        }
    };
    /**
     * Volatile so getValue can read it without locking on the fast path.
     */
    public volatile Map<String, ?> cachedValues;

    public PrefsValueCache(SharedPreferences prefs, Runnable onChange) {
        this.prefs = prefs;
        this.onChange = onChange;
        this.prefs.registerOnSharedPreferenceChangeListener(this.prefsListener);
    }

    public static SharedPreferences openPrefs(Context ctx, String prefsName) {
        StrictMode.ThreadPolicy prevPolicy = StrictMode.allowThreadDiskReads();
        try {
            // The 12-character prefix is stripped: "direct_boot:settings" opens "settings" in
            // device-protected storage when supported.
            if (prefsName.startsWith("direct_boot:")) {
                Context contextToUse = DeviceUtils.isDirectBootSupported() ? ctx.createDeviceProtectedStorageContext() : ctx;
                return contextToUse.getSharedPreferences(prefsName.substring(12), Context.MODE_PRIVATE);
            } else {
                return ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            }
        } finally {
            StrictMode.setThreadPolicy(prevPolicy);
        }
    }

    public static PrefsValueCache getOrCreate(Context ctx, String prefsName, Runnable onChange) {
        // Returns null for a file outside device-protected storage while direct boot is supported
        // and the user is still locked.
        if (DeviceUtils.isDirectBootSupported() && !prefsName.startsWith("direct_boot:") && !DeviceUtils.isUserUnlocked(ctx)) {
            return null;
        } else {
            synchronized (PrefsValueCache.class) {
                PrefsValueCache cache = instances.get(prefsName);
                if (cache == null) {
                    cache = new PrefsValueCache(openPrefs(ctx, prefsName), onChange);
                    instances.put(prefsName, cache);
                }
                return cache;
            }
        }
    }

    public static synchronized void unregisterAll() {
        for (PrefsValueCache cache : instances.values()) {
            cache.prefs.unregisterOnSharedPreferenceChangeListener(cache.prefsListener);
        }
        instances.clear();
    }

    @Override
    public final Object getValue(String key) {
        Map<String, ?> all = cachedValues;
        if (all == null) {
            synchronized (lock) {
                all = cachedValues;
                if (all == null) {
                    // Disk reads are allowed on this thread only for the load, and the previous
                    // policy is restored in finally.
                    StrictMode.ThreadPolicy prevPolicy = StrictMode.allowThreadDiskReads();
                    try {
                        all = cachedValues = prefs.getAll();
                    } finally {
                        StrictMode.setThreadPolicy(prevPolicy);
                    }
                }
            }
        }
        return all != null ? all.get(key) : null;
    }

}
