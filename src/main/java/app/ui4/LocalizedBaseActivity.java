/*
 * Base activity that wraps its base context in the app's chosen display language before attaching
 * it. It also registers a back-press callback with mode 2 when the activity is created.
 */
package app.ui4;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import shared.LocaleHelper;
import app.ui3.AppSettings;

public abstract class LocalizedBaseActivity extends AppCompatActivity {
    @Override
    public final void attachBaseContext(Context context) {
        Context wrap = LocaleHelper.wrap(context);
        AppSettings.appContext = wrap;
        // App settings are set up on the first attach, detected by originalLanguageCode still
        // being null. appContext is assigned before that happens.
        if (AppSettings.originalLanguageCode == null) {
            AppSettings.initialize();
        }
        super.attachBaseContext(LocaleHelper.applyLanguage(wrap, AppSettings.appDisplayLanguageCode));
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onLayoutReady() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this, 2));
    }
}
