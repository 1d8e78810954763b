/*
 * Checks two AppUtils helpers under Robolectric. highlightNumbers must bold each run of digits
 * together with its colons. installApk must leave the package readable but not writable by others,
 * and must start an activity whose intent carries the APK MIME type.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/** AppUtils helpers. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void highlightNumbersMarksEachRunOfDigitsWithItsColons() {
        // In "left 12:30 of 45" the colon joins 12 and 30 into one span, and 45 forms a second, so
        // exactly two StyleSpans are expected, in text order.
        SpannableString text = AppUtils.highlightNumbers("left 12:30 of 45");
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(2, bold.length);
        assertEquals("12:30", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
        assertEquals("45", text.subSequence(text.getSpanStart(bold[1]), text.getSpanEnd(bold[1])).toString());
    }

    @Test
    public void installApkOpensTheInstallerWithoutMakingThePackageWritableByOthers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "update.apk");
        // Three arbitrary bytes are enough, because the test checks only the file modes and the
        // started intent, not the package contents.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        AppUtils.installApk(app, apk.getPath());
        Set<PosixFilePermission> modes = Files.getPosixFilePermissions(apk.toPath());
        assertFalse(modes.contains(PosixFilePermission.OTHERS_WRITE));
        assertTrue(modes.contains(PosixFilePermission.OTHERS_READ));
        // Robolectric records started activities instead of launching them, so the shadow hands
        // back the installer intent for inspection.
        Intent install = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
