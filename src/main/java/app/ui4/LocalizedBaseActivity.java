package app.ui4;

import android.content.Context;
import android.os.Bundle;

import app.export.AudioRenderer;
import shared.LocaleHelper;
import ui.AppSettings;

public abstract class LocalizedBaseActivity extends j.g_2 {
    @Override
    public final void attachBaseContext(Context context) {
        // The wrapped context is published before settings are initialised. initialize runs only
        // while originalLanguageCode is still null.
        Context wrap = LocaleHelper.wrap(context);
        AppSettings.localizedContext = wrap;
        if (AppSettings.originalLanguageCode == null) {
            AppSettings.initialize();
        }
        super.attachBaseContext(AudioRenderer.applyLanguage(wrap, AppSettings.appDisplayLanguageCode));
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onLayoutReady() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        a().a(this, new d.z_2(this, 2));
    }
}
