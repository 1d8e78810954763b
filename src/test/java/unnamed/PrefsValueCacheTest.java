/*
 * Checks PrefsValueCache, which keeps one cache per preferences name, shared by every caller of
 * getOrCreate, and reads keys through a snapshot. After each commit it clears that snapshot and
 * runs the onChange given by its first caller. Also checks ConfigHolder's static readers, which
 * fetch typed values through ConfigValuesProvider's preferences. Caches live in static state,
 * which tearDown clears with unregisterAll.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** PrefsValueCache snapshots preferences and refreshes on change; ConfigHolder reads through it. */
@RunWith(RobolectricTestRunner.class)
public class PrefsValueCacheTest {

    @After
    public void tearDown() {
        PrefsValueCache.unregisterAll();
    }

    @Test
    public void changeClearsTheSnapshotAndRunsTheFirstCallersOnChange() {
        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger changes = new AtomicInteger();
        // getOrCreate returns one cache per name; only the first call's onChange is attached, so
        // the throwing callback below never runs.
        PrefsValueCache cache = PrefsValueCache.getOrCreate(context, "cache_test", changes::incrementAndGet);
        assertSame(cache, PrefsValueCache.getOrCreate(context, "cache_test", () -> {
            throw new AssertionError("a later caller's onChange is not used");
        }));
        // A key that was never written reads as null rather than a default.
        assertNull(cache.getValue("a"));

        SharedPreferences prefs = context.getSharedPreferences("cache_test", Context.MODE_PRIVATE);
        prefs.edit().putString("a", "1").commit();
        // The counter is already 1 when commit returns, and the next read gives 1, so the old
        // snapshot was dropped.
        assertEquals(1, changes.get());
        assertEquals("1", cache.getValue("a"));
        prefs.edit().putString("a", "2").commit();
        // A second commit is seen as well, so the snapshot is refreshed on every change, not just
        // the first.
        assertEquals("2", cache.getValue("a"));

        // "direct_boot:" opens the same name in device-protected storage.
        SharedPreferences protectedPrefs = PrefsValueCache.openPrefs(context, "direct_boot:cache_test");
        protectedPrefs.edit().putInt("b", 3).commit();
        // The value written through openPrefs is read back as the int 3 through a cache opened
        // under the same prefixed name.
        assertEquals(3, PrefsValueCache.getOrCreate(context, "direct_boot:cache_test", () -> {
        }).getValue("b"));
    }

    @Test
    public void configReadersGoThroughTheMethodTheyCall() {
        Context context = RuntimeEnvironment.getApplication();
        // b, f, g and v hold a long, a string, a long and a string, matching the readers below.
        context.getSharedPreferences(ConfigValuesProvider.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong("b", 7).putString("f", "9").putLong("g", 3).putString("v", "text").commit();
        // instance is static and is replaced so that the readers use a fresh provider over the
        // values just committed.
        ConfigHolder.instance = new ConfigHolder();
        assertEquals(7, ConfigHolder.readConfigLongB());
        // readConfigLongF calls g() and readConfigLongG calls f().
        assertEquals(3, ConfigHolder.readConfigLongF());
        // readConfigLongG returns 9 even though f holds the string "9".
        assertEquals(9, ConfigHolder.readConfigLongG());
        assertEquals("text", ConfigHolder.readConfigStringA());
        // Keys never written read as 0 for a long and as the empty string for a string.
        assertEquals(0, ConfigHolder.readConfigLongC());
        assertEquals("", ConfigHolder.readConfigStringz());

        // The provider keeps its ConfigValues, which reads the current values.
        assertSame(ConfigHolder.instance.get(), ConfigHolder.instance.get());
        // The kept ConfigValues reads through to preferences, so a later commit to b shows up
        // without replacing anything.
        context.getSharedPreferences(ConfigValuesProvider.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong("b", 8).commit();
        assertEquals(8, ConfigHolder.readConfigLongB());
    }
}
