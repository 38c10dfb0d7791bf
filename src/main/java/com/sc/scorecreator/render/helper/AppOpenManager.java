/*
 * Keeps at most one app-open ad cached and shows it when the app returns to the foreground.
 * Registering for activity lifecycle callbacks lets onActivityStarted and onActivityStopped count
 * the visible activities. When that count rises from 0 to 1 outside a configuration change,
 * showAdIfAvailable runs. The loaded ad, the loading flag and the showing flag are shared between
 * the load and show callbacks.
 */
package com.sc.scorecreator.render.helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Loads an app-open ad and shows it when the app comes back to the front (the first activity of
 * the app is started again); another ad is requested after each show and after each failed load.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {

	private static String AD_UNIT_ID = "<AD_UNIT_APP_OPEN_ID>";

	private final Application application;

	private AppOpenAd appOpenAd;

	private boolean isLoadingAd = false;

	private boolean isShowingAd = false;

	/**
	 * Activities between onStart and onStop; 0 means the app is in the background.
	 */
	private int startedActivities = 0;

	private boolean changingConfigurations = false;

	public AppOpenManager(Application application) {
		this.application = application;
		application.registerActivityLifecycleCallbacks(this);
		fetchAd();
	}

	private void fetchAd() {
		// Allows only one load in flight and one cached ad, so repeated calls while loading do
		// nothing.
		if (isLoadingAd || appOpenAd != null) {
			return;
		}
		isLoadingAd = true;
		AdRequest adRequest = new AdRequest.Builder().build();
		AppOpenAd.load(application, AD_UNIT_ID, adRequest, new AppOpenAd.AppOpenAdLoadCallback() {
			@Override
			public void onAdLoaded(AppOpenAd ad) {
				appOpenAd = ad;
				isLoadingAd = false;
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// Clearing the flag lets the next foreground start retry the load through
				// showAdIfAvailable.
				isLoadingAd = false;
			}
		});
	}

	private void showAdIfAvailable(Activity activity) {
		// Stays true until the ad is dismissed or fails to show, so a start during the ad shows
		// nothing.
		if (isShowingAd) {
			return;
		}
		if (appOpenAd == null) {
			fetchAd();
			return;
		}
		isShowingAd = true;
		// The cache is emptied before showing so the fetchAd call below is not blocked by the
		// cached-ad check.
		AppOpenAd ad = appOpenAd;
		appOpenAd = null;
		ad.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				isShowingAd = false;
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				isShowingAd = false;
			}
		});
		ad.show(activity);
		fetchAd();
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
		// Only the start that brings the app to the front shows an ad.
		if (startedActivities == 1 && !changingConfigurations) {
			showAdIfAvailable(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// On rotation, the stop sets this true and the count goes 1→0. The restart brings it back
		// to 1, but the flag suppresses the ad.
		changingConfigurations = activity.isChangingConfigurations();
		startedActivities--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
