package app.score;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.sc.scorecreator.R;
import com.sc.scorecreator.TutorialsActivity;

import java.io.File;

import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;

/**
 * Buttons of the settings page: 0 reverts to the built-in FluidSynth library, 1 saves the
 * default settings, 2 opens the tutorials, 3 shows the licences of the bundled libraries, 4 picks
 * a replacement FluidSynth library (request 7801), 5 explains the replacement.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsFragment fragment;

    public ButtonClickListener(SettingsFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                new File(AppSettings.appContext.getFilesDir(), "FluidSynth Custom/libfluidsynth.so").delete();
                AppSettings.customSoundFontName = null;
                AppSettings.appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE).edit()
                        .remove("customFluidSynthName").commit();
                fragment.refreshFluidSynthStatus();
                return;
            }
            case 1: {
                fragment.btnSavePressed(view);
                return;
            }
            case 2: {
                fragment.startActivity(new Intent(fragment.getActivity(), TutorialsActivity.class));
                return;
            }
            case 3: {
                WebView webView = new WebView(fragment.getActivity());
                webView.loadUrl("file:///android_asset/licenses.html");
                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(R.string.license)
                        .setView(webView)
                        .setPositiveButton(R.string.question_ok, null)
                        .show();
                return;
            }
            case 4: {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                fragment.startActivityForResult(intent, 7801);
                return;
            }
            default: {
                AdSignalUtils.showAlertDialog(fragment.getActivity(), fragment.getString(R.string.fluidsynth_help), null);
            }
        }
    }
}
