package unnamed;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: AppUtils helpers. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void highlightNumbersMarksEachRunOfDigitsWithItsColons() {
        SpannableString text = AppUtils.highlightNumbers("left 12:30 of 45");
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(2, bold.length);
        assertEquals("12:30", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
        assertEquals("45", text.subSequence(text.getSpanStart(bold[1]), text.getSpanEnd(bold[1])).toString());
    }
}
