/*
 * Shows a splash image, records today's date, schedules a daily notification alarm and then opens
 * HomeDisplay. When AdGate.shouldShowAds returns true, navigation waits for an interstitial load
 * to answer. Success and failure both schedule goHomeAfterAd two seconds later, which starts the
 * home screen and shows the ad if one was stored. Otherwise goHome runs after a fixed three
 * seconds and no ad is loaded.
 */
package com.talbetix.bodyretouchperfectfigure.Display;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.talbetix.bodyretouchperfectfigure.Notificationperfectfigure.AlarmReceiverperfectfigure;
import com.talbetix.bodyretouchperfectfigure.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import v1.AdGate;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class SplashScreenDisplay extends AppCompatActivity {

    ImageView splashImage;

    /**
     * Returns how many pixels the usable display height falls short of the real height; for
     * example, 2400 real and 2274 usable give 126, and matching heights give 0.
     */
    private int getScreenHeightDiff() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int usableHeight = displayMetrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        int realHeight = displayMetrics.heightPixels;
        return realHeight > usableHeight ? realHeight - usableHeight : 0;
    }

    /**
     * The ad is shown over the new home screen only if a load stored one; after a failed load the
     * field is null and the method just navigates.
     */
    private void goHomeAfterAd() {
        startActivity(new Intent(SplashScreenDisplay.this, HomeDisplay.class));
        finish();
        if (AdGate.shouldShowAds(SplashScreenDisplay.this)) {
            showInterstitialAd();
        }
        finish();
    }

    private void goHome() {
        startActivity(new Intent(SplashScreenDisplay.this, HomeDisplay.class));
        finish();
    }

    private InterstitialAd interstitialAd;

    public float dpToPx(float dp) {
        return dp * (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Waits two seconds on the main looper before goHomeAfterAd; both load outcomes call this, so
     * the splash continues whichever way the load answers.
     */
    public void scheduleHomeNavigation() {
        new Handler().postDelayed(this::goHomeAfterAd, 2000);
    }

    static void setInterstitialAd(SplashScreenDisplay splashScreenDisplay, InterstitialAd ad) {
        splashScreenDisplay.interstitialAd = ad;
    }

    void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(SplashScreenDisplay.this, getString(R.string.pbe_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            public void keepAd(InterstitialAd ad) {
                setInterstitialAd(SplashScreenDisplay.this, ad);
                scheduleHomeNavigation();
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                keepAd(ad);
            }

            public void onAdFailedToLoad(LoadAdError loadAdError) {
                setInterstitialAd(SplashScreenDisplay.this, null);
                scheduleHomeNavigation();
            }
        });
    }

    /**
     * Does nothing while interstitialAd is null; clearing it on dismissal drops the ad after use.
     */
    void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(SplashScreenDisplay.this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                public void onAdDismissedFullScreenContent() {
                    setInterstitialAd(SplashScreenDisplay.this, null);
                }

                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                public void onAdShowedFullScreenContent() {
                }
            });
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.display_splash_screen);
        splashImage = findViewById(R.id.splashobject);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Adding the difference gives the real height, for example 2274 + 126 = 2400.
        int screenHeight = displayMetrics.heightPixels + getScreenHeightDiff();
        // Smaller splash image on screens exactly 1920px or at most 1280px tall
        if (screenHeight <= 1920 && (screenHeight >= 1920 || screenHeight <= 1280)) {
            // For example, heights of 2400 or 1600 keep the layout's height, while 1920 or 1280
            // get 400 dp.
            splashImage.getLayoutParams().height = (int) dpToPx(400.0f);
        }
        Calendar instance = Calendar.getInstance();
        // Today's date, as dd-MM-yyyy, is stored under noti in the noticheck preferences; commit
        // writes it synchronously before the method continues.
        String format = new SimpleDateFormat("dd-MM-yyyy").format(instance.getTime());
        SharedPreferences.Editor edit = getSharedPreferences("noticheck", MODE_PRIVATE).edit();
        edit.putString("noti", format);
        edit.commit();
        // Daily notification alarm at 10:00, from tomorrow once today's has passed
        instance.set(Calendar.HOUR_OF_DAY, 10);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        // For example, a launch at 09:30 keeps today's 10:00, while a launch at 11:00 moves the
        // first alarm to 10:00 tomorrow.
        if (instance.getTimeInMillis() < System.currentTimeMillis()) {
            instance.add(Calendar.DATE, 1);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT matches the PendingIntent from earlier launches,
        // so setRepeating replaces the existing alarm instead of adding another.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiverperfectfigure.class);
        // Repeats every day; API 31+ requires an explicit mutability flag on
        // the PendingIntent.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, instance.getTimeInMillis(), AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));

        // Without ads nothing waits on a load, so a fixed three-second delay is used instead.
        if (AdGate.shouldShowAds(SplashScreenDisplay.this)) {
            loadInterstitialAd();
        } else {
            new Handler().postDelayed(this::goHome, 3000);
        }
    }
}
