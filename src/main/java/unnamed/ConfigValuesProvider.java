package unnamed;

import android.content.Context;

import com.google.common.base.Supplier;

/**
 * Gives ConfigHolder its ConfigValues, reading the values from the "config_values" preferences
 * through a PrefsValueCache. Without an app context, or while the user is locked, the
 * ConfigValues has no source and every value reads as its default.
 */
public final class ConfigValuesProvider implements Supplier<Object> {
    public static final String PREFS_NAME = "config_values";

    @Override
    public Object get() {
        Context context = AppHelper.getContext();
        // ConfigValues reads through the cache on every call, so a change needs nothing beyond the
        // cache's own refresh.
        KeyValueSource source = context == null ? null : PrefsValueCache.getOrCreate(context, PREFS_NAME, () -> {
        });
        return new ConfigValues(source);
    }
}
