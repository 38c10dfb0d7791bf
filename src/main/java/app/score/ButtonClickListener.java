/*
 * One listener class serves two screens: the type of the target picks the screen, and action picks
 * the button on it. On the settings page it works on the SettingsFragment through AppSettings,
 * shared preferences and activity intents. On the loop library it opens choice menus on the
 * dialog, each with its own IndexSelectedListener code, or places the selected loop and closes the
 * dialog.
 */
package app.score;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.sc.scorecreator.R;
import com.sc.scorecreator.TutorialsActivity;

import java.io.File;

import app.model.LoopCatalog;
import app.ui3.AdSignalUtils;
import app.ui3.AppSettings;
import app.web.Timeline;

/**
 * Buttons of the settings page: 0 reverts to the built-in FluidSynth library, 1 saves the
 * default settings, 2 opens the tutorials, 3 shows the licences of the bundled libraries, 4 picks
 * a replacement FluidSynth library (request 7801), 5 explains the replacement.
 * Buttons of the loop library (target a LoopLibraryDialog): 0 fill mode, 1 key, 2 cancel, 3 OK
 * (puts the selected loop into the song), 4 filter, 5 the track to place on.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ButtonClickListener(Object target, int action) {
        this.target = target;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        // Checked first, because any other target is cast to SettingsFragment.
        if (target instanceof LoopLibraryDialog) {
            onLoopButton((LoopLibraryDialog) target, view);
            return;
        }
        SettingsFragment fragment = (SettingsFragment) target;
        switch (action) {
            case 0: {
                // Deletes the replacement library file and its stored name; commit writes the
                // preference synchronously before the status is refreshed.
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
                // The licences come from a bundled asset page shown in a WebView used as the
                // alert's content.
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
                // The chosen document comes back to the fragment's onActivityResult under request
                // code 7801.
                fragment.startActivityForResult(intent, 7801);
                return;
            }
            // Any action other than 0 to 4 shows the help text.
            default: {
                AdSignalUtils.showAlertDialog(fragment.getActivity(), fragment.getString(R.string.fluidsynth_help), null);
            }
        }
    }

    private void onLoopButton(LoopLibraryDialog d, View view) {
        // The menus use IndexSelectedListener codes 2 for fill mode, 1 for key and 0 for the
        // placement track.
        switch (action) {
            case 0:
                d.showMenu(view, null, d.fillModeNames, d.fillModeIndex, new IndexSelectedListener(d, 2));
                return;
            case 1:
                d.showMenu(view, null, d.keyNames, d.keyIndex, new IndexSelectedListener(d, 1));
                return;
            case 2:
                d.dismiss();
                return;
            case 3:
                place(d);
                return;
            case 4: {
                // The keyboard is hidden before the filter popup opens.
                d.hideKeyboard();
                CardPopupMenu card = new CardPopupMenu(d.context, view);
                // ids, labels and modes are parallel arrays: item n has menu id ids[n], text
                // labels[n] and filter mode modes[n], so the loops_filter_styles item has id 6 and
                // mode 12; an item is checked when its mode equals the dialog's filterMode.
                int[] ids = {1, 2, 3, 7, 8, 9, 10, 6};
                int[] labels = {R.string.loops_filter_all, R.string.loops_filter_recent, R.string.loops_filter_favourites,
                        R.string.loops_filter_audio, R.string.loops_filter_downloaded, R.string.loops_filter_kits,
                        R.string.loops_filter_templates, R.string.loops_filter_styles};
                int[] modes = {0, 1, 2, 3, 4, 5, 6, 12};
                for (int n = 0; n < ids.length; n++) {
                    card.menu.getMenu().add(0, ids[n], n, labels[n]);
                    if (modes[n] == d.filterMode) card.addCheckedIds(ids[n]);
                }
                card.itemClickListener = new app.ui4.MenuItemClickListener(d, 2);
                LoopLibraryDialog.placeMenuAbove(card, view);
                card.show();
                return;
            }
            default:
                d.showMenu(view, null, d.placeTrackNames, d.placeIndex, new IndexSelectedListener(d, 0));
        }
    }

    /**
     * Audio loops are decoded and placed in the background; MIDI loops become a clip on the chosen
     * track (or a new one), following the chords when the switch is on.
     */
    private static void place(LoopLibraryDialog d) {
        // With no loop selected, OK does nothing and the dialog stays open.
        if (d.selectedLoop == null) {
            return;
        }
        TrackListView panel = d.host.host;
        // placeIndex is clamped to the list, so an index past the end picks the last track id and
        // a negative one picks the first.
        int target = (Integer) d.placeTrackIds.get(Math.max(0, Math.min(d.placeTrackIds.size() - 1, d.placeIndex)));
        int fill = d.selectedFillMode();
        int key = d.selectedKeyOffset();
        // The preview is stopped before either kind of placement.
        d.stopPreview();
        if (d.selectedLoop.isAudio()) {
            // The audio import runs on a named background thread, and the dialog is dismissed
            // without waiting for it to finish.
            new Thread(new AudioImportRunnable(panel, d.context, d.selectedLoop, d.project, target, fill, key,
                    d.startBar, d.endBar), "Loop import").start();
        } else {
            // findRange works from the selected bars and fill mode; when it returns null nothing
            // is placed and the dialog stays open.
            long[] range = LoopCatalog.findRange(d.selectedLoop, d.project, d.startBar, fill, d.endBar, new Timeline(d.project));
            if (range == null) {
                return;
            }
            // range[0] and range[1] bound the new clip, and the follow switch decides whether it
            // follows the chords.
            panel.insertLoop(d.selectedLoop, target, range[0], range[1], key, d.followSwitch.isChecked());
        }
        d.dismiss();
    }
}
