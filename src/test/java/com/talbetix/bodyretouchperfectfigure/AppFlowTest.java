/*
 * Follows the start from the launcher to the home screen, with ads both off and on, using a
 * simulated clock on the main looper. With the network off, the splash must open home only after
 * about three seconds. With the network on, home must open within 2.1 seconds. AdGate's network
 * check and its dp-to-pixel rounding are also checked directly.
 */
package com.talbetix.bodyretouchperfectfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talbetix.bodyretouchperfectfigure.Display.HomeDisplay;
import com.talbetix.bodyretouchperfectfigure.Display.SplashScreenDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import v1.AdGate;

/** The start from the launcher to the home screen, with and without ads; the ad gate. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    @Before
    public void setUp() {
        // Runs before each test, so every launch finds the startup initializers already done.
        AppHost.startProvider();
    }

    @Test
    public void withoutAdsTheSplashWaitsThreeSecondsThenOpensHome() throws Exception {
        AppHost.setNetwork(false);
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof SplashScreenDisplay);
        // At 2500 ms no activity has been requested yet. Another 600 ms, for 3100 in total, passes
        // the three-second mark, and home must be requested by then.
        AppHost.idle(2500);
        assertNull(AppHost.next());
        AppHost.idle(600);
        assertTrue(AppHost.next() instanceof HomeDisplay);
        // The splash must finish itself when it hands over, and not stay on the back stack.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withAdsTheSplashLoadsItsInterstitialAndOpensHomeSooner() throws Exception {
        AppHost.setNetwork(true);
        AppHost.launch();
        // 2100 ms is shorter than the three seconds that the no-ad path waits, so this passes only
        // if the ad path opens home sooner.
        AppHost.idle(2100);
        assertTrue(AppHost.next() instanceof HomeDisplay);
    }

    @Test
    public void adGateFollowsTheNetworkAndConvertsDp() {
        AppHost.setNetwork(false);
        assertFalse(AdGate.shouldShowAds(RuntimeEnvironment.getApplication()));
        AppHost.setNetwork(true);
        assertTrue(AdGate.shouldShowAds(RuntimeEnvironment.getApplication()));
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // The expected value rounds 45 dp times the density. At a density of 1.5, for example,
        // 67.5 rounds to 68 pixels.
        assertEquals(Math.round(45 * density), AdGate.dpToPx(RuntimeEnvironment.getApplication(), 45));
    }

}
