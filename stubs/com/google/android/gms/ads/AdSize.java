// Stand-in for Google Mobile Ads' AdSize (the real SDK is not served): a width and height in dp;
// the anchored adaptive size picks a banner height from the screen width, capped at 15% of the
// screen height (at most 90 dp, at least 50 dp).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final AdSize INVALID = new AdSize(0, 0);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeight = Math.round(metrics.heightPixels / metrics.density);
        int cap = Math.min(90, Math.round(screenHeight * 0.15f));
        int height;
        if (width > 655) {
            height = Math.round(width / 728.0f * 90.0f);
        } else if (width > 632) {
            height = 81;
        } else if (width > 526) {
            height = Math.round(width / 468.0f * 60.0f);
        } else if (width > 432) {
            height = 68;
        } else {
            height = Math.round(width / 320.0f * 50.0f);
        }
        return new AdSize(width, Math.max(Math.min(height, cap), 50));
    }
}
