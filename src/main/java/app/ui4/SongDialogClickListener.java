/*
 * Routes dialog button clicks to SongEditingActivity actions, chosen by mode; which is ignored.
 * Mode 0 starts recording, and mode 1 opens the lyric lines editor only when a track is selected.
 * Modes 2 and 3 deal with the note entry mode. Modes 4 and 5 build edit actions, play them and
 * hand them to editState.executeCommand. Modes 6 and 8 show the accompaniment panel with chords
 * on, and the default mode shows it with chords off. Mode 7 opens the system settings page for
 * this app.
 */
package app.ui4;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.edit.undo.ItemRemovalAction;
import app.edit.undo.ShiftUndo;
import com.sc.scorecreator.LyricLinesEditingActivity;
import com.sc.scorecreator.SongEditingActivity;

public final class SongDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SongEditingActivity activity;
    public SongDialogClickListener(SongEditingActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public final void onClick(DialogInterface dialog, int which) {
        SongEditingActivity activity = this.activity;
        switch (mode) {
        case 0:
            activity.startRecording();
            break;
        case 1:
            // selectedTrackIndex -1 means no track is selected; the click then does nothing and no
            // panels close.
            if (activity.selectedTrackIndex == -1) return;
            activity.hideEditPanels();
            activity.startActivity(new Intent(activity, LyricLinesEditingActivity.class));
            break;
        case 2:
            activity.hideEditPanels();
            activity.updateEntryModeUi();
            // As in the entry-mode chooser: the fretboard radio arms mode 4 and Done makes it the entry mode.
            activity.changeNoteEntryMode();
            activity.firstRadioButton.performClick();
            activity.btnNoteEntryModeDonePressed(null);
            break;
        case 3:
            activity.updateEntryModeUi();
            break;
        case 4:
            // The removal action finishes through EditorActionRunnable mode 19. It is played here
            // before being passed to executeCommand, in the same order as the shift in mode 5.
            ItemRemovalAction retakeAction = new ItemRemovalAction(activity.editState, activity.currentSong, new EditorActionRunnable(activity, 19));
            retakeAction.play();
            activity.editState.executeCommand(retakeAction);
            break;
        case 5:
            int shownStart = activity.currentSong.savedLeft != null ? activity.currentSong.rangeStart : 0;
            int shownEnd = activity.currentSong.savedLeft != null ? activity.currentSong.rangeEnd : 0;
            // This runs only when a shown range exists: savedLeft is set and rangeStart or
            // rangeEnd is non-zero.
            if (shownStart != 0 || shownEnd != 0) {
                activity.hideEditPanels();
                ShiftUndo shiftAction = new ShiftUndo(activity.editState, activity.currentSong);
                // position and count are both set to 0 before the action plays.
                shiftAction.position = 0;
                shiftAction.count = 0;
                shiftAction.play();
                activity.editState.executeCommand(shiftAction);
                // The add-measure button is refreshed after the shift has changed the song.
                activity.updateAddMeasureButton();
            }
            break;
        case 6:
            // chordsVisible is set before showAccompanimentPanel, which runs after it in all three
            // accompaniment branches.
            activity.chordsVisible = true;
            activity.showAccompanimentPanel();
            break;
        case 7:
            // The standard APPLICATION_DETAILS_SETTINGS action with a package: Uri opens this
            // app's details screen in system settings.
            activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.fromParts("package", activity.getPackageName(), null)));
            break;
        case 8:
            activity.chordsVisible = true;
            activity.showAccompanimentPanel();
            break;
        default:
        activity.chordsVisible = false;
        activity.showAccompanimentPanel();
        break;
        }
    }
}
