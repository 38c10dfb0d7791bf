package parcel;

import android.view.View;
import android.widget.AdapterView;

import com.sc.scorecreator.SettingActivity;

import app.score.SettingsFragment;
import app.ui3.AppSettings;

/**
 * Spinner listener of the settings screens: mode 3 redraws the preview of SettingActivity after
 * another beam grouping is picked; mode 7 switches the display language of the settings page:
 * the choice is stored and the screen is recreated in the new language.
 */
public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final Object host;

    public ItemSelectedListener(Object host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
        case 3:
            ((SettingActivity) host).updatePreview();
            break;
        case 7:
            SettingsFragment fragment = (SettingsFragment) host;
            String code = AppSettings.languageCodes[position];
            // Re-selecting the current language changes nothing.
            if (code.equals(AppSettings.languageCodes[AppSettings.languageIndex(AppSettings.appDisplayLanguageCode)])) {
                return;
            }
            AppSettings.appDisplayLanguageCode = code;
            AppSettings.appContext.getSharedPreferences("scorecreator", 0).edit()
                    .putString("appDisplayLanguageCode", code).commit();
            if (fragment.getActivity() != null) {
                fragment.getActivity().recreate();
            }
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
