/*
 * Records and reads which paid unlock the app holds, in the private "scorecreator" preferences of
 * the shared application context. A lifetime purchase is marked only by the presence of its key.
 * Each subscription uses a presence key plus a separate active flag, so expiring it turns the flag
 * off while the store still remembers the subscription. Every writer commits synchronously, so a
 * read made right after sees the change.
 */
package com.sc.scorecreator.render.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PurchaseHelper {

	// non-advance features
	private final static String FULL_APP = "full_version";
    // subscriptions
    private final static String FULL_APP_THREE_MONTHS = "three_month_full_version";
    private final static String FULL_APP_THREE_MONTHS_ACTIVE = "three_months_active";
    private final static String FULL_APP_ONE_YEAR = "one_year_full_version";
    private final static String FULL_APP_ONE_YEAR_ACTIVE = "one_year_active";

	public static boolean isLifetimeFullAppPurchased()
	{
		SharedPreferences shared = ApplicationData.appContext
				.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
		// Only the key's presence counts; its stored boolean is never read, so even a stored false
		// would grant the lifetime version.
		return shared.contains(FULL_APP);		
	}

    public static boolean isFullAppActive() {
        SharedPreferences shared = ApplicationData.appContext
                .getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
        // A lifetime purchase wins outright; the subscription flags are consulted only when it is
        // absent.
        boolean value = shared.contains(FULL_APP);
        if (!value) {
            if (shared.contains(FULL_APP_THREE_MONTHS)) {
                // The default is true, so a subscription key whose active flag was never written
                // still counts as active.
                value = shared.getBoolean(FULL_APP_THREE_MONTHS_ACTIVE, true);
            }
            // The one-year subscription is checked only if the three-month one did not grant
            // access, e.g. three-month expired (flag false) and one-year active gives true.
            if (!value && shared.contains(FULL_APP_ONE_YEAR)) {
                value = shared.getBoolean(FULL_APP_ONE_YEAR_ACTIVE, true);
            }
        }
        return value;
    }
	
	public static void setFullAppPurchased() {
        SharedPreferences shared = ApplicationData.appContext
                .getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putBoolean(FULL_APP, true);
        // commit writes before returning and reports success, which is ignored here.
        editor.commit();
    }

    public static void setThreeMonthFullAppSubscribed() {
        SharedPreferences shared = ApplicationData.appContext
                .getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putBoolean(FULL_APP_THREE_MONTHS, true);
        editor.putBoolean(FULL_APP_THREE_MONTHS_ACTIVE, true);
        editor.commit();
    }

    public static void setOneYearFullAppSubscribed() {
        SharedPreferences shared = ApplicationData.appContext
                .getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
        Editor editor = shared.edit();
        editor.putBoolean(FULL_APP_ONE_YEAR, true);
        editor.putBoolean(FULL_APP_ONE_YEAR_ACTIVE, true);
        editor.commit();
    }

    public static void setThreeMonthFullAppExpired() {
        SharedPreferences shared = ApplicationData.appContext
                .getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
        // Expiry writes the flag only for a subscription already recorded, so expiring one never
        // bought leaves the store unchanged.
        if (shared.contains(FULL_APP_THREE_MONTHS)) {
            Editor editor = shared.edit();
            editor.putBoolean(FULL_APP_THREE_MONTHS_ACTIVE, false);
            editor.commit();
        }
    }

    public static void setOneYearFullAppExpired() {
        SharedPreferences shared = ApplicationData.appContext
                .getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
        if (shared.contains(FULL_APP_ONE_YEAR)) {
            Editor editor = shared.edit();
            editor.putBoolean(FULL_APP_ONE_YEAR_ACTIVE, false);
            editor.commit();
        }
    }

    /**
     * Product ids match ignoring case; any other id, including null, changes nothing.
     */
    public static void processSubscriptionPurchase(String itemId) {
        if ("scorecreator.fullversion.threemonths".equalsIgnoreCase(itemId)) {
            setThreeMonthFullAppSubscribed();
        } else if ("scorecreator.fullversion.oneyear".equalsIgnoreCase(itemId)) {
            setOneYearFullAppSubscribed();
        }
    }

	public static boolean isSimpleVersion() {
		// replace with true to enable simple version
		return false;
	}
}
