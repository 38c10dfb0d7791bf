package app.licensing;

import android.content.SharedPreferences;

import app.ui3.AppSettings;

/**
 * Purchase state of the app, read from the SharedPreferences file "scorecreator" that the billing
 * callbacks (render.helper.PurchaseHelper, app.score.CallbackAdapter) write. A product counts once
 * its key is stored; a subscription also needs its "_active" flag, which the callbacks clear when
 * the store no longer reports it. Nothing stored means the free version.
 */
public final class Licensing {

    private static final String PREFS = "scorecreator";

    // lifetime purchase
    private static final String FULL_APP = "full_version";
    // full subscriptions
    private static final String ONE_MONTH = "one_month_full_version";
    private static final String ONE_MONTH_ACTIVE = "one_month_active";
    private static final String THREE_MONTHS = "three_month_full_version";
    private static final String THREE_MONTHS_ACTIVE = "three_months_active";
    private static final String ONE_YEAR = "one_year_full_version";
    private static final String ONE_YEAR_ACTIVE = "one_year_active";
    // basic subscriptions share the period's active flag
    private static final String THREE_MONTHS_BASIC = "three_month_full_version_basic";
    private static final String ONE_YEAR_BASIC = "one_year_full_version_basic";

    private Licensing() {
    }

    private static SharedPreferences prefs() {
        return AppSettings.appContext.getSharedPreferences(PREFS, 0);
    }

    /** Lifetime purchase, or an active full (not basic) subscription. */
    public static boolean isFullVersionActive() {
        SharedPreferences shared = prefs();
        if (shared.contains(FULL_APP)) {
            return true;
        }
        if (shared.contains(ONE_MONTH) && shared.getBoolean(ONE_MONTH_ACTIVE, false)) {
            return true;
        }
        if (shared.contains(THREE_MONTHS) && shared.getBoolean(THREE_MONTHS_ACTIVE, false)) {
            return true;
        }
        return shared.contains(ONE_YEAR) && shared.getBoolean(ONE_YEAR_ACTIVE, false);
    }

    /** An active basic subscription (three months or one year). */
    public static boolean isBasicSubscriptionActive() {
        SharedPreferences shared = prefs();
        if (shared.contains(THREE_MONTHS_BASIC) && shared.getBoolean(THREE_MONTHS_ACTIVE, false)) {
            return true;
        }
        return shared.contains(ONE_YEAR_BASIC) && shared.getBoolean(ONE_YEAR_ACTIVE, false);
    }

    /** Any paid product is active: the free-version limits and ads no longer apply. */
    public static boolean isFullVersion() {
        return isFullVersionActive() || isBasicSubscriptionActive();
    }

    public static boolean checkFullVersion() {
        return isFullVersion();
    }

    public static boolean isLicensed() {
        return isFullVersion();
    }

    public static boolean isPremium() {
        return isFullVersion();
    }

    public static boolean isPremiumUser() {
        return isFullVersion();
    }

    public static boolean isUnlocked() {
        return isFullVersion();
    }

    public static boolean isAdFree() {
        return isFullVersion();
    }

    public static boolean isSubscriber() {
        return isFullVersion();
    }

    /** Read where the paid limit was reached (the message then names the limit, not the upgrade). */
    public static boolean isTrial() {
        return isFullVersion();
    }

    /** Features beyond the basic tier: lifetime or full subscription. */
    public static boolean isAdvancedUser() {
        return isFullVersionActive();
    }

    public static void activateLifetime(String productId) {
        prefs().edit().putBoolean(FULL_APP, true).commit();
    }

    public static void activateSubscription(String productId) {
        activateProduct(productId);
    }

    /** Stores a product the store reports as purchased, by its product id. */
    public static void activateProduct(String sku) {
        SharedPreferences.Editor editor = prefs().edit();
        if ("scorecreator.fullversion.onemonth".equalsIgnoreCase(sku)) {
            editor.putBoolean(ONE_MONTH, true);
            editor.putBoolean(ONE_MONTH_ACTIVE, true);
        } else if ("scorecreator.fullversion.threemonths".equalsIgnoreCase(sku)) {
            editor.putBoolean(THREE_MONTHS, true);
            editor.putBoolean(THREE_MONTHS_ACTIVE, true);
        } else if ("scorecreator.fullversion.basic.3months".equalsIgnoreCase(sku)) {
            editor.putBoolean(THREE_MONTHS_BASIC, true);
            editor.putBoolean(THREE_MONTHS_ACTIVE, true);
        } else if ("scorecreator.fullversion.oneyear".equalsIgnoreCase(sku)) {
            editor.putBoolean(ONE_YEAR, true);
            editor.putBoolean(ONE_YEAR_ACTIVE, true);
        } else if ("scorecreator.fullversion.basic.1y".equalsIgnoreCase(sku)) {
            editor.putBoolean(ONE_YEAR_BASIC, true);
            editor.putBoolean(ONE_YEAR_ACTIVE, true);
        } else if ("scorecreator.fullversion".equalsIgnoreCase(sku)
                || "simplescorecreator.fullversion".equalsIgnoreCase(sku)) {
            editor.putBoolean(FULL_APP, true);
        }
        editor.commit();
    }
}
