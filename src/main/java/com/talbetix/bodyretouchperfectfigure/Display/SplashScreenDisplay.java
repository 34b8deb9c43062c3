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
     * Height of system bars hidden from getMetrics, found as real height minus usable height;
     * never negative.
     */
    private int getScreenHeightDiff() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int i = displayMetrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        int i2 = displayMetrics.heightPixels;
        return i2 > i ? i2 - i : 0;
    }

    /**
     * Navigation is started before the ad is shown, so the interstitial appears over the home
     * screen launch.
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

    public float dpToPx(float f) {
        return f * (((float) getResources().getDisplayMetrics().densityDpi) / 160.0f);
    }

    public void scheduleHomeNavigation() {
        // Two seconds after the ad load settles, go home and show the ad if one loaded.
        new Handler().postDelayed(this::goHomeAfterAd, 2000);
    }

    static void setInterstitialAd(SplashScreenDisplay splashScreenDisplay, InterstitialAd interstitialAd2) {
        splashScreenDisplay.interstitialAd = interstitialAd2;
    }

    /**
     * Either outcome of the ad load schedules the move to home, so the splash never waits on a
     * failed load.
     */
    void loadInterstitialAd() {
        AdRequest build = new AdRequest.Builder().build();
        InterstitialAd.load(SplashScreenDisplay.this, getString(R.string.pbe_interstitial_id), build, new InterstitialAdLoadCallback() {
            public void c(InterstitialAd interstitialAd2) {
                setInterstitialAd(SplashScreenDisplay.this, interstitialAd2);
                scheduleHomeNavigation();
            }

            @Override
            public void onAdLoaded(InterstitialAd o) {
                c((InterstitialAd) o);
            }

            public void onAdFailedToLoad(LoadAdError loadAdError) {
                setInterstitialAd(SplashScreenDisplay.this, (InterstitialAd) null);
                scheduleHomeNavigation();
            }
        });
    }

    void showInterstitialAd() {
        InterstitialAd interstitialAd2 = this.interstitialAd;
        if (interstitialAd2 != null) {
            interstitialAd2.show(SplashScreenDisplay.this);
            this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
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
        splashImage = (ImageView) findViewById(R.id.splashobject);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Full physical screen height, bars included.
        int screenHeightDiff = displayMetrics.heightPixels + getScreenHeightDiff();
        // Smaller splash image on screens exactly 1920px or at most 1280px tall
        if (screenHeightDiff <= 1920 && (screenHeightDiff >= 1920 || screenHeightDiff <= 1280)) {
            splashImage.getLayoutParams().height = (int) dpToPx(400.0f);
        }
        Calendar instance = Calendar.getInstance();
        String format = new SimpleDateFormat("dd-MM-yyyy").format(instance.getTime());
        // Records today's date as dd-MM-yyyy under "noti" in the "noticheck" preferences on every
        // launch.
        SharedPreferences.Editor edit = getSharedPreferences("noticheck", 0).edit();
        edit.putString("noti", format);
        edit.commit();
        // Daily notification alarm at 10:00, from tomorrow once today's has passed
        instance.set(11, 10);
        instance.set(12, 0);
        instance.set(13, 0);
        if (instance.getTimeInMillis() < System.currentTimeMillis()) {
            instance.add(Calendar.DATE, 1);
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiverperfectfigure.class);
        int i = Build.VERSION.SDK_INT;
        // Repeats every 86,400,000 ms, one day; API 31+ requires an explicit mutability flag on
        // the PendingIntent.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, instance.getTimeInMillis(), 86400000, PendingIntent.getBroadcast(this, 0, intent, i >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));

        if (AdGate.shouldShowAds(SplashScreenDisplay.this)) {
            loadInterstitialAd();
        } else {
            // Without ads the splash waits a fixed three seconds.
            new Handler().postDelayed(this::goHome, 3000);
        }
    }
}
