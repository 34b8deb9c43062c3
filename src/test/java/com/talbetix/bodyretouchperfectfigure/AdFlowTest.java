package com.talbetix.bodyretouchperfectfigure;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talbetix.bodyretouchperfectfigure.Display.HomeDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app-open ad on coming back to the foreground, with its two skip flags.
 * Alone in its class, as the process lifecycle counts the activities of every test in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFlowTest {

    @Test
    public void appOpenAdShowsOnReturnExceptRightAfterAPickOrAnExit() {
        AppHost.startProvider();
        AppHost.setNetwork(true);
        ActivityController<HomeDisplay> home = Robolectric.buildActivity(HomeDisplay.class).setup();
        AppHost.idle(100); // the first start only loads an ad
        assertFalse(AppOpenManager.isShowingAd);

        leaveAndReturn(home);
        assertTrue(AppOpenManager.isShowingAd);
        // Waits until the shown ad is no longer marked as showing, so the next checks start
        // without one.
        AppHost.idle(1100);
        assertFalse(AppOpenManager.isShowingAd);

        HomeDisplay.pendingImagePick = true;
        // A return from the picker shows no ad, and it uses up the flag.
        leaveAndReturn(home);
        assertFalse(AppOpenManager.isShowingAd);
        assertFalse(HomeDisplay.pendingImagePick);

        // The same for an exit: one return without an ad, then the flag is cleared.
        HomeDisplay.exitRequested = true;
        leaveAndReturn(home);
        assertFalse(AppOpenManager.isShowingAd);
        assertFalse(HomeDisplay.exitRequested);

        // With both flags cleared, a return shows the ad again.
        leaveAndReturn(home);
        assertTrue(AppOpenManager.isShowingAd);
    }

    private static void leaveAndReturn(ActivityController<HomeDisplay> home) {
        // Stopping the only activity sends the process to the background; restart brings it back
        // to the foreground.
        home.pause().stop();
        AppHost.idle(1000);
        home.restart().resume();
        AppHost.idle(100);
    }
}
