package parcel;

import android.view.View;
import android.widget.AdapterView;

import com.sc.scorecreator.SettingActivity;

import app.score.AccompanimentDialog;
import app.score.EffectsDialog;
import app.score.SettingsFragment;
import app.ui3.AppSettings;

/**
 * Spinner listener of the settings screens: mode 3 redraws the preview of SettingActivity after
 * another beam grouping is picked; mode 7 switches the display language of the settings page:
 * the choice is stored and the screen is recreated in the new language.
 * Mode 5 serves the intro and outro spinners of the accompaniment panel: it refreshes the outro
 * chords and the preview. Mode 6 sets the master reverb type of the effects panel: off, room or hall.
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
        case 5:
            ((AccompanimentDialog) host).updateOutroChordsSpinner();
            ((AccompanimentDialog) host).notifyChanged();
            break;
        case 6:
            EffectsDialog effects = (EffectsDialog) host;
            if (!effects.updating && effects.masterPreset != null && effects.masterPreset.reverbModeOrDefault() != position) {
                effects.masterPreset.reverbMode = position;
                effects.applyChanges();
            }
            break;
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
