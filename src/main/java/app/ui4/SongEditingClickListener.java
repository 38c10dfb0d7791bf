/*
 * Handles clicks on song editor controls, mostly the note-entry mode radios, and action chooses
 * the branch. Actions 1 to 4 each uncheck three mode radios and the first radio, set armedIndex,
 * and call updateModeButtons. Action 5 records which entry-variant radio was tapped, action 0
 * closes whichever panel is open, and the default opens the track-choice help page.
 */
package app.ui4;

import android.view.View;

import app.ui3.AppSettings;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

public final class SongEditingClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick: 0 to 6 have their own case, and other values show help.
     */
    public final int action;
    public final SongEditingActivity activity;

    public SongEditingClickListener(SongEditingActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        boolean checked = true;
        SongEditingActivity activity = this.activity;
        switch (action) {
            case 0: {
                // An open scroll panel is applied and closed first; the chord bar is handled only when that panel is not showing.
                if (activity.scrollView.getVisibility() == View.VISIBLE) {
                    activity.hideOverlayAndApply();
                    activity.overlayPanel.setVisibility(View.GONE);
                } else if (activity.chordBar.getVisibility() == View.VISIBLE) {
                    activity.hideKeyboard();
                    activity.showSectionPicker(false);
                }
                break;
            }
            case 1: {
                // Of multiTimingKeyboardRadio, multiKeyModeRadio, keyboardRadio and
                // extraModeRadio, each of actions 1 to 4 clears three and leaves one; here
                // multiTimingKeyboardRadio stays, paired with armedIndex 3.
                activity.multiKeyModeRadio.setChecked(false);
                activity.keyboardRadio.setChecked(false);
                activity.extraModeRadio.setChecked(false);
                activity.firstRadioButton.setChecked(false);
                boolean modeNoticeShown = AppSettings.fretboardModeNoticeShown;
                activity.armedIndex = 3;
                activity.updateModeButtons();
                break;
            }
            case 2: {
                activity.multiTimingKeyboardRadio.setChecked(false);
                activity.keyboardRadio.setChecked(false);
                activity.extraModeRadio.setChecked(false);
                // Outside compact mode the variant radios are synced to AppSettings.notesPerStaff,
                // so at most one of the values 10 to 14 is checked, and any other value leaves
                // them all unchecked.
                if (!activity.compactMode) {
                    activity.modeRadio.setChecked(AppSettings.notesPerStaff == 10);
                    activity.modeRadio2.setChecked(AppSettings.notesPerStaff == 11);
                    activity.radioSubmode12.setChecked(AppSettings.notesPerStaff == 12);
                    activity.chordRadio.setChecked(AppSettings.notesPerStaff == 13);
                    // Same as notesPerStaff == 14, since checked is true.
                    activity.noteEntryRadioC.setChecked(AppSettings.notesPerStaff != 14 ? false : checked);
                }
                activity.firstRadioButton.setChecked(false);
                boolean modeNoticeShown = AppSettings.fretboardModeNoticeShown;
                // Keeps multiKeyModeRadio, paired with armedIndex 2.
                activity.armedIndex = 2;
                activity.updateModeButtons();
                break;
            }
            case 3: {
                activity.multiTimingKeyboardRadio.setChecked(false);
                activity.multiKeyModeRadio.setChecked(false);
                activity.extraModeRadio.setChecked(false);
                // Actions 3 and 4 also hide the toolbar layout; actions 1 and 2 leave it as it is.
                activity.toolbarLayout.setVisibility(View.GONE);
                activity.firstRadioButton.setChecked(false);
                boolean modeNoticeShown = AppSettings.fretboardModeNoticeShown;
                // Keeps keyboardRadio, paired with armedIndex 0.
                activity.armedIndex = 0;
                activity.updateModeButtons();
                break;
            }
            case 4: {
                activity.multiTimingKeyboardRadio.setChecked(false);
                activity.multiKeyModeRadio.setChecked(false);
                activity.keyboardRadio.setChecked(false);
                activity.toolbarLayout.setVisibility(View.GONE);
                activity.firstRadioButton.setChecked(false);
                boolean modeNoticeShown = AppSettings.fretboardModeNoticeShown;
                // Keeps extraModeRadio, paired with armedIndex 1.
                activity.armedIndex = 1;
                activity.updateModeButtons();
                break;
            }
            case 5: {
                // Views are matched by identity, and the values 10 to 14 are the same codes case 2
                // compares with notesPerStaff; a view matching none leaves lastEntryVariant
                // unchanged, but the buttons still refresh.
                if (view == activity.modeRadio) {
                    activity.lastEntryVariant = 10;
                } else {
                    if (view == activity.modeRadio2) {
                        activity.lastEntryVariant = 11;
                    } else {
                        if (view == activity.radioSubmode12) {
                            activity.lastEntryVariant = 12;
                        } else {
                            if (view == activity.chordRadio) {
                                activity.lastEntryVariant = 13;
                            } else if (view == activity.noteEntryRadioC) {
                                activity.lastEntryVariant = 14;
                            }
                        }
                    }
                }
                activity.updateModeButtons();
                break;
            }
            case 6: {
                // The fretboard radio arms entry mode 4; updateModeButtons clears the other mode radios.
                activity.armedIndex = 4;
                activity.updateModeButtons();
                break;
            }
            default: {
                float[] factors = SongEditingActivity.zoomFactors;
                // Opens the help page for choosing which tracks to show, titled with the help
                // string.
                activity.showTextPanel("Choose_tracks_to_show.html", activity.getString(R.string.help));
                break;
            }
        }
    }
}
