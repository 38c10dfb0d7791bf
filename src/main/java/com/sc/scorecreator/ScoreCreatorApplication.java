/*
 * Application-wide startup: when the process is created it gives the application context to two
 * static holders, starts the mobile ads SDK, and creates an app-open ad manager that it keeps in a
 * static field.
 */
package com.sc.scorecreator;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.sc.scorecreator.render.helper.AppOpenManager;
import com.sc.scorecreator.render.helper.ApplicationData;

import app.ui3.AppSettings;

public class ScoreCreatorApplication extends MultiDexApplication {

    private static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();

        ApplicationData.appContext = getApplicationContext();
        AppSettings.appContext = getApplicationContext();

        // The completion callback is empty, so nothing here waits for or reacts to ad
        // initialization finishing.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        appOpenManager = new AppOpenManager(this);
    }
}
