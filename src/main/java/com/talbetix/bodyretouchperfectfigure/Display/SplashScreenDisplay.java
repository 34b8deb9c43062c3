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

import y2.l_2;
import y2.m_2;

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

    private k3.a_2 interstitialAd;

    public float dpToPx(float f) {
        return f * (((float) getResources().getDisplayMetrics().densityDpi) / 160.0f);
    }

    public void scheduleHomeNavigation() {
        // Two seconds after the ad load settles, go home and show the ad if one loaded.
        new Handler().postDelayed(this::goHomeAfterAd, 2000);
    }

    static void setInterstitialAd(SplashScreenDisplay splashScreenDisplay, k3.a_2 interstitialAd2) {
        splashScreenDisplay.interstitialAd = interstitialAd2;
    }

    /**
     * Either outcome of the ad load schedules the move to home, so the splash never waits on a
     * failed load.
     */
    void loadInterstitialAd() {
        y2.g_2 build = new y2.g_2.a_2().g();
        k3.a_2.b(SplashScreenDisplay.this, getString(R.string.pbe_interstitial_id), build, new k3.b_2() {
            public void c(k3.a_2 interstitialAd2) {
                setInterstitialAd(SplashScreenDisplay.this, interstitialAd2);
                scheduleHomeNavigation();
            }

            @Override
            public void b(Object o) {
                c((k3.a_2) o);
            }

            public void a(m_2 loadAdError) {
                setInterstitialAd(SplashScreenDisplay.this, (k3.a_2) null);
                scheduleHomeNavigation();
            }
        });
    }

    void showInterstitialAd() {
        k3.a_2 interstitialAd2 = this.interstitialAd;
        if (interstitialAd2 != null) {
            interstitialAd2.e(SplashScreenDisplay.this);
            this.interstitialAd.c(new l_2() {
                public void e() {
                    setInterstitialAd(SplashScreenDisplay.this, null);
                }

                public void c(y2.b_2 adError) {
                }

                public void b() {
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
        // Daily notification alarm at 10:00
        instance.set(11, 10);
        instance.set(12, 0);
        instance.set(13, 0);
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
