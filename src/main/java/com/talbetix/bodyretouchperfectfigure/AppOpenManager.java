/*
 * Keeps at most one app-open ad in memory and shows it when the whole process comes to the
 * foreground. The constructor registers for per-activity callbacks, which track the activity to
 * show on, and for process lifecycle events, which trigger onStart. A loaded ad counts as usable
 * for four hours. Dismissing a shown ad clears it and starts the next load. The static isShowingAd
 * flag stops a second show while one is on screen.
 */
package com.talbetix.bodyretouchperfectfigure;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.talbetix.bodyretouchperfectfigure.Display.HomeDisplay;

import java.util.Date;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Replaced by the resource string in the constructor before any load can run.
     */
    private static String adUnitId = "abc";

    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final MyApplication application;
    private Activity currentActivity;
    /**
     * Wall-clock milliseconds of the last successful load; stays 0 until the first ad arrives.
     */
    private long loadTime = 0;
    public static boolean isShowingAd = false;

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // Example: numHours 4 gives a window of 14,400,000 ms.
        return new java.util.Date().getTime() - loadTime < numHours * 3600000L;
    }

    public void loadAd() {
        // Skips the network request while a fresh ad is already held, so repeated calls do not
        // stack up loads.
        if (isAdAvailable()) {
            return;
        }

        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                super.onAdLoaded(ad);
                appOpenAd = ad;
                // Stamps the load time here, not when the request was sent, so the four-hour age
                // counts from arrival.
                loadTime = (new java.util.Date()).getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // On failure appOpenAd stays null; another load is only tried on the next
                // showAdIfAvailable call.
                Log.d("AppOpenManager", "failed to load");
            }
        };

        AdRequest request = createAdRequest();
        AppOpenAd.load(application, adUnitId, request, 1, loadCallback);
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    public void showAdIfAvailable() {
        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenManager", "Will show ad.");
            FullScreenContentCallback callback = new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    // The ad is single-use: it is cleared before the reload so that loadAd does
                    // not see it as still available and return early.
                    appOpenAd = null;
                    isShowingAd = false;
                    loadAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // The flag is set only once the ad is actually on screen, not when show is
                    // called.
                    isShowingAd = true;
                }
            };

            appOpenAd.setFullScreenContentCallback(callback);
            // Shows on whichever activity last started or resumed.
            appOpenAd.show(currentActivity);
        } else {
            Log.d("AppOpenManager", "Can not show ad.");
            // Covers both a missing or stale ad and an ad already showing; loadAd does nothing if
            // a fresh ad is held.
            loadAd();
        }
    }

    public AppOpenManager(MyApplication application) {
        this.application = application;
        adUnitId = application.getString(R.string.pbe_app_open_id);
        this.application.registerActivityLifecycleCallbacks(this);
        // From here on onStart runs on every process-level ON_START, so ads appear on app returns,
        // not on moves between activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference when any activity is destroyed, so no destroyed activity is kept
        // for showing.
        currentActivity = null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Each flag is consumed once and skips one foreground return without an ad, for the cases
        // HomeDisplay marks.
        if (HomeDisplay.exitRequested) {
            HomeDisplay.exitRequested = false;
            return;
        }
        if (HomeDisplay.pendingImagePick) {
            HomeDisplay.pendingImagePick = false;
            return;
        }
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }
}
