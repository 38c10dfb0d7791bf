/*
 * Loads one interstitial ad at a time through the Google Mobile Ads SDK and shows it on request,
 * keeping shows at least AD_INTERVAL apart. initIfNeeded starts a load only when no load is
 * pending and more than AD_INTERVAL has passed since the last show. It picks one of eight ad unit
 * ids based on ApplicationData.isTablet, whether more than LOYAL_INTERVAL has passed since
 * ApplicationData.firstStartTime, and whether an ad has been shown before. The load callback
 * stores the ad and clears adLoading; showAdIfAvailable then shows it on the activity remembered
 * at load time and restarts the interval. All state is static and shared by every caller.
 */
package com.sc.scorecreator.render.helper;

import androidx.core.app.ComponentActivity;

import java.lang.ref.WeakReference;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialAdsHelper {

	private static String AD_UNIT_ID = "<AD_UNIT_ID>";

	private static String AD_UNIT_ID_2 = "<AD_UNIT_ID_2>";
	
	private static String AD_UNIT_LOYAL_ID = "<AD_UNIT_LOYAL_ID>";
	
	private static String AD_UNIT_LOYAL_ID_2 = "<AD_UNIT_LOYAL_ID_2>";
	
	private static String AD_UNIT_TABLET_ID = "<AD_UNIT_TABLET_ID>";
	
	private static String AD_UNIT_TABLET_ID_2 = "<AD_UNIT_TABLET_ID_2>";

	private static String AD_UNIT_LOYAL_TABLET_ID = "<AD_UNIT_LOYAL_TABLET_ID>";
	
	private static String AD_UNIT_LOYAL_TABLET_ID_2 = "<AD_UNIT_LOYAL_TABLET_ID_2>";

	public static boolean adShownFirstTime = false;
	
	private static InterstitialAd ad;
	
	private static boolean adLoading = false;

	private static boolean adLoaded = false;

	public static WeakReference<ComponentActivity> currentActivity;
	
	/**
	 * Durations in milliseconds; each product is computed in int and fits, the largest being
	 * ONE_DAY at 86,400,000.
	 */
	public static long TEN_MINUTES = 10 * 60 * 1000;
	
	public static long TWENTY_MINUTES = 20 * 60 * 1000;
	
	public static long HALF_HOUR = 30 * 60 * 1000;
	
	public static long ONE_HOUR = 60 * 60 * 1000;
	
	public static long TWO_HOURS = 2 * 60 * 60 * 1000;

	public static long ONE_HOUR_A_HALF = 90 * 60 * 1000;
	
	public static long ONE_DAY = 24 * 60 * 60 * 1000;

	public static long FIVE_MINUTES = 5 * 60 * 1000;
	
	public static long TWO_MINUTES = 2 * 60 * 1000;
	
	public static long AD_INTERVAL = TWENTY_MINUTES;
	
	public static long FIRST_AD_INTERVAL = FIVE_MINUTES;
		
	public static long LOYAL_INTERVAL = ONE_DAY;
		
	/**
	 * Backdates the last show so that a first load becomes possible FIRST_AD_INTERVAL after class
	 * initialization. For example, at 6 minutes the code sees 6 + 20 − 5 = 21 minutes since the
	 * last show, which exceeds the 20-minute AD_INTERVAL.
	 */
	public static long interstitialAdLastShownTime = System.currentTimeMillis() - AD_INTERVAL + FIRST_AD_INTERVAL;
	
	public static void initIfNeeded(ComponentActivity activity){
		
		long currentTime = System.currentTimeMillis();
		
		// Returns while a load is pending, so at most one load request is in flight; only a load
		// callback clears adLoading.
		if (adLoading){
		
			return;
			
		}else{
			
			if (currentTime - interstitialAdLastShownTime > AD_INTERVAL){
				
				// If firstStartTime is still -1, interval is now + 1 and the user counts as loyal.
				long interval = currentTime - ApplicationData.firstStartTime;

				boolean loyal = false;
				
				String adUnitId = null;
				
				if (interval > LOYAL_INTERVAL){
					loyal = true;
				}
				
				if (ApplicationData.isTablet){
					
					if (loyal){

						// After the first show, each later load uses the _2 id of the chosen pair.
						if (adShownFirstTime){
							
							adUnitId = AD_UNIT_LOYAL_TABLET_ID_2;
							
						}else{
							
							adUnitId = AD_UNIT_LOYAL_TABLET_ID;
							
						}
	    					    		
					}else{

						if (adShownFirstTime){
							
							adUnitId = AD_UNIT_TABLET_ID_2;
							
						}else{
							
							adUnitId = AD_UNIT_TABLET_ID;
							
						}
						
					}

				}else{
					
					if (loyal){
						
						if (adShownFirstTime){
							
							adUnitId = AD_UNIT_LOYAL_ID_2;
							
						}else{
							
							adUnitId = AD_UNIT_LOYAL_ID;
							
						}
						
					}else{
						
						if (adShownFirstTime){
							
							adUnitId = AD_UNIT_ID_2;
							
						}else{
						
							adUnitId = AD_UNIT_ID;
							
						}
						
					}
					
				}

				// Set before the asynchronous load so that calls arriving in the meantime return
				// early.
				adLoading = true;
				
				adLoaded = false;
				
	            // Initialize the Google Mobile Ads SDK.
	            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
	                @Override
	                public void onInitializationComplete(InitializationStatus initializationStatus) {
	                
	                }
	            });
				
			   	// Request a new ad.
	     		AdRequest adRequest = new AdRequest.Builder().build();

	      		// The weak reference does not keep the activity alive; the ad is later shown on
	      		// this activity, not on whichever one calls showAdIfAvailable.
	      		currentActivity = new WeakReference<ComponentActivity>(activity);

                InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        ad = interstitialAd;
                        
                        adLoading = false;
                        
                        adLoaded = true;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        ad = null;
                        
                        adLoading = false;
                        
                        adLoaded = false;                    	
                    }
                });
				       
			}
			
		}
		
	}
	
	public static boolean showAdIfAvailable(){
		
		ComponentActivity target = currentActivity != null ? currentActivity.get() : null;

		// All four checks must pass; target is null when the activity has been collected or no
		// load has started.
		if (adLoaded && ad != null && target != null && !target.isFinishing()){
			
			ad.show(target);
			
			interstitialAdLastShownTime = System.currentTimeMillis();

			adShownFirstTime = true;
			
			// Each loaded ad is shown once; adLoaded stays true, so the ad != null check is what
			// prevents a second show until the next load.
			ad = null;
			
			return true;
			
		}
		
		return false;
		
	}
	
}
