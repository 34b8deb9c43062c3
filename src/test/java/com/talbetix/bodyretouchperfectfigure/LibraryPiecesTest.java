/*
 * Checks small building blocks one test at a time: the lazy value, pairs and results from t5, the
 * empty signature from t2, the colour helper from colorutils, and the app's slider. Each test
 * builds its own objects through Robolectric, so the tests share no state.
 */
package com.talbetix.bodyretouchperfectfigure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import colorutils.ColorAlphaHelper;
import com.talbetix.bodyretouchperfectfigure.Display.HomeDisplay;
import com.talbetix.bodyretouchperfectfigure.Utilsperfectfigure.CustomSeekBarprfctfigr;
import t2.EmptySignature;
import t5.Lazy;
import t5.LazyKt;
import t5.Result;
import t5.ResultKt;
import t5.TuplesKt;

/** The library pieces t5, t2, colorutils and the slider. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void t5LazyValuesPairsAndFailures() {
        // Counts initializer runs. The first run throws and is not kept, so the second read runs
        // it again and stores "value 2". The third read reuses that value, which leaves the count
        // at 2.
        AtomicInteger calls = new AtomicInteger();
        Lazy lazy = LazyKt.lazy(() -> {
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("first try fails");
            }
            return "value " + calls.get();
        });
        assertThrows(IllegalStateException.class, lazy::getValue);
        assertEquals("value 2", lazy.getValue());
        assertEquals("value 2", lazy.getValue());
        assertEquals(2, calls.get());

        assertEquals(TuplesKt.to(1, "a"), TuplesKt.to(1, "a"));
        assertEquals(TuplesKt.to(1, "a").hashCode(), TuplesKt.to(1, "a").hashCode());
        assertNotEquals(TuplesKt.to(1, "a"), TuplesKt.to(1, "b"));

        // The failure is a plain Object that isFailure recognises and throwOnFailure rethrows as
        // the same exception type. A success value passes through throwOnFailure without throwing.
        Object failure = ResultKt.createFailure(new IllegalArgumentException("bad"));
        assertTrue(Result.isFailure(failure));
        assertThrows(IllegalArgumentException.class, () -> ResultKt.throwOnFailure(failure));
        ResultKt.throwOnFailure(Result.success("fine"));
    }

    @Test
    public void t2EmptyKeyAddsNothingToADigest() throws Exception {
        // After the empty signature's update, the digest must equal a fresh SHA-256 over no input,
        // which shows the update adds no bytes.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        EmptySignature.obtain().updateDiskCacheKey(digest);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(), digest.digest());
        assertSame(EmptySignature.obtain(), EmptySignature.obtain());
    }

    @Test
    public void colorAlphaHelperTintsTheSurfaceMoreAtHigherDpi() {
        ColorAlphaHelper helper = new ColorAlphaHelper(Robolectric.buildActivity(HomeDisplay.class).get());
        // Raising the second argument from 1 to 8 lightens the dark grey surface further each
        // time. Pure blue comes back unchanged even at 8, and a zero argument gives a zero alpha
        // factor.
        int surface = Color.parseColor("#222222");
        int low = helper.applyIfEnabled(surface, 1f);
        int high = helper.applyIfEnabled(surface, 8f);
        assertTrue(Color.red(surface) < Color.red(low));
        assertTrue(Color.red(low) < Color.red(high));
        assertEquals(Color.BLUE, helper.applyIfEnabled(Color.BLUE, 8f));
        assertEquals(0f, helper.computeAlphaFactor(0f), 0f);
    }

    @Test
    public void sliderTakesProgressBetweenItsOwnMinAndMax() {
        Context context = RuntimeEnvironment.getApplication();
        // Each slider's range comes from its attributes. 15 lies in 10..20 and -100 is the low end
        // of -100..100, so neither call throws. 150 is above 100, so that call throws.
        CustomSeekBarprfctfigr tens = new CustomSeekBarprfctfigr(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pvMinValue, "10").addAttribute(R.attr.pvMaxValue, "20").build());
        tens.setProgress(15);
        CustomSeekBarprfctfigr signed = new CustomSeekBarprfctfigr(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pvMinValue, "-100").addAttribute(R.attr.pvMaxValue, "100").build());
        signed.setProgress(-100);
        assertThrows(IllegalArgumentException.class, () -> signed.setProgress(150));
    }
}
