/*
 * Sets up the app: it starts the Mobile Ads SDK with a completion listener that does nothing, then
 * creates the AppOpenManager. That manager registers itself for activity and process lifecycle
 * events, and the field keeps it referenced for the life of the application.
 */
package com.talbetix.bodyretouchperfectfigure;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MyApplication extends Application {

    private AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        appOpenManager = new AppOpenManager(this);
    }
}
