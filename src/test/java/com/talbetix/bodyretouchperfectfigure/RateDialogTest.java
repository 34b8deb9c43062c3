/*
 * Drives the rate dialog through HomeDisplay. The tests cover the star hint, the feedback mail for
 * a low rating, the store link for five stars, the Later and Never choices with the daily wait
 * kept in the "app_rater" preferences, and the prompt shown on back before Home exits. setUp
 * starts the provider, turns the network off and creates a fresh Home before each test. The
 * helpers lay the star bar out at a fixed size so that a touch lands on a chosen star.
 */
package com.talbetix.bodyretouchperfectfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talbetix.bodyretouchperfectfigure.Display.HomeDisplay;
import com.willy.ratingbar.BaseRatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import app.rating.RateDialog;
import app.rating.RateDialogFactory;

/** The rate dialog from Home, and the rules for when it shows. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    private HomeDisplay home;

    @Before
    public void setUp() {
        AppHost.startProvider();
        AppHost.setNetwork(false);
        home = Robolectric.buildActivity(HomeDisplay.class).setup().get();
    }

    @Test
    public void starsHintThenLowRatingsMailAndFiveStarsOpenTheStore() {
        ShadowChoreographer.setPaused(true); // frames only as the test's clock moves, so the hint can be watched
        home.findViewById(R.id.btn_rate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        BaseRatingBar stars = dialog.findViewById(R.id.ratingBar);
        // Samples the rating every 20 ms for 1.6 s (80 steps) and keeps the highest value, because
        // the hint reaches five stars only briefly. After a further 2 s the rating must be back at
        // zero.
        float most = 0;
        for (int i = 0; i < 80; i++) {
            AppHost.idle(20);
            most = Math.max(most, stars.getRating());
        }
        assertEquals(5f, most, 0f);
        AppHost.idle(2000);
        assertEquals(0f, stars.getRating(), 0f);

        // Three stars counts as a low rating. The button then reads Send Feedback, and its click
        // starts a chooser that wraps a SENDTO intent to the app's mailto address and closes the
        // dialog.
        rate(stars, 3);
        TextView rate = dialog.findViewById(R.id.btn_rate);
        assertEquals("Send Feedback", rate.getText().toString());
        rate.performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + home.getString(R.string.account_email_id), mail.getDataString());
        assertFalse(dialog.isShowing());

        // A star pressed during the hint stays while the finger is held.
        home.findViewById(R.id.btn_rate).performClick();
        dialog = ShadowDialog.getLatestDialog();
        stars = dialog.findViewById(R.id.ratingBar);
        // The finger goes down 400 ms into the new hint. Star two must still be set 500 ms later,
        // so the running hint does not overwrite a pressed star.
        AppHost.idle(400);
        touch(stars, 2, MotionEvent.ACTION_DOWN);
        AppHost.idle(500);
        assertEquals(2f, stars.getRating(), 0f);
        touch(stars, 2, MotionEvent.ACTION_UP);
        // Five stars switches the button to Rate Now. Its click opens a VIEW intent whose link
        // ends with this package's id.
        rate(stars, 5);
        rate = dialog.findViewById(R.id.btn_rate);
        assertEquals("Rate Now", rate.getText().toString());
        rate.performClick();
        AppHost.idle(10);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + home.getPackageName()));
    }

    @Test
    public void laterNeverAndTheDailyWaitKeepTheFirstTimePromptAway() {
        // These are the same preferences the dialog writes, so the test can read its flags and
        // rewind them.
        SharedPreferences prefs = home.getSharedPreferences("app_rater", 0);
        RateDialog dialog = new RateDialogFactory().createRateDialog(home);
        // When the first-time flag is true, Later stores later_click and blocks the next
        // first-time prompt. A call with false still shows the dialog.
        assertTrue(dialog.showIfNeeded(home, true));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_later).performClick();
        assertTrue(prefs.getBoolean("later_click", false));
        assertFalse(new RateDialogFactory().createRateDialog(home).showIfNeeded(home, true));
        assertTrue(new RateDialogFactory().createRateDialog(home).showIfNeeded(home, false));

        // Moving the launch time back 25 hours clears the daily wait, yet later_click still keeps
        // the first-time prompt away. That call leaves later_count at 2.
        prefs.edit().putLong("launch_date_time", System.currentTimeMillis() - 25 * 3600 * 1000L).apply();
        assertFalse(new RateDialogFactory().createRateDialog(home).showIfNeeded(home, true));
        assertEquals(2, prefs.getInt("later_count", 1));

        // Clearing later_click lets the first-time prompt show again. After Never, even a launch
        // time of 0 does not bring it back.
        prefs.edit().putBoolean("later_click", false).apply();
        assertTrue(new RateDialogFactory().createRateDialog(home).showIfNeeded(home, true));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_never).performClick();
        prefs.edit().putLong("launch_date_time", 0).apply();
        assertFalse(new RateDialogFactory().createRateDialog(home).showIfNeeded(home, true));
    }

    @Test
    public void backOnHomeAsksForARatingOnceThenLeaves() {
        // The exit flag is static, so it is reset here to keep another test's value out. The first
        // back press shows the prompt without finishing Home; the second sets the flag and
        // finishes it.
        HomeDisplay.exitRequested = false;
        home.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(home.isFinishing());
        home.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(HomeDisplay.exitRequested);
        assertTrue(home.isFinishing());
    }

    /** A tap on the n-th star. */
    private static void rate(BaseRatingBar stars, int n) {
        touch(stars, n, MotionEvent.ACTION_DOWN);
        touch(stars, n, MotionEvent.ACTION_UP);
        AppHost.idle(50);
    }

    private static void touch(BaseRatingBar stars, int n, int action) {
        // Fixes the bar at 500 by 100 so that each of the five stars is 100 px wide. A touch at x
        // = (n - 0.5) * 100 then hits the centre of star n: for n = 3, x = 250, and the bar
        // computes ceil(250 / 100) = 3.
        stars.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        stars.layout(0, 0, 500, 100);
        long now = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (n - 0.5f) * 100, 50, 0));
    }
}
