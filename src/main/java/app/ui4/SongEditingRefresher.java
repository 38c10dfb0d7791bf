/*
 * Lets dialogs, such as the effects dialog through its dialogCallback, ask the song editor to
 * update. refreshEditor only pauses the player. refreshControls restyles the pending title,
 * updates the effect buttons, syncs the instrument spinner to the selected staff, and can reapply
 * draft settings.
 */
package app.ui4;

import android.widget.TextView;

import app.model.InstrumentTables;
import app.model.Staff;
import app.util.ListUtils;

import com.sc.scorecreator.SongEditingActivity;

public final class SongEditingRefresher {
    public final SongEditingActivity activity;

    public SongEditingRefresher(SongEditingActivity songEditingActivity) {
        this.activity = songEditingActivity;
    }

    public void refreshEditor() {
        float[] beatLengths = SongEditingActivity.beatLengths;
        activity.pausePlayer();
    }

    public void refreshControls(boolean refreshDraft) {
        SongEditingActivity songSelectActivity = activity;
        TextView pendingTitle = songSelectActivity.pendingTitle;
        // The title is styled only when both a pending title view and a current item exist.
        if (pendingTitle != null && songSelectActivity.currentItem != null) {
            songSelectActivity.applyTextStyle(pendingTitle, songSelectActivity.currentItem);
        }
        songSelectActivity.updateFxButtons();
        // The spinner shows the selected staff's instrument, read by its index in the visible
        // staves (-1 when none is selected). false makes setSelection skip the selection animation.
        int selectedIndex = songSelectActivity.selectedTrackIndex;
        // An index at or past the end of altTracks also leaves the spinner unchanged.
        if (selectedIndex >= 0 && selectedIndex < songSelectActivity.currentSong.altTracks.size()) {
            Staff selectedStaff = (Staff) songSelectActivity.currentSong.altTracks.get(selectedIndex);
            songSelectActivity.instrumentSpinner.setSelection(InstrumentTables.findInstrumentIndex(selectedStaff.instrument), false);
        }
        // Draft settings are reapplied only when the caller asks for it.
        if (refreshDraft) {
            songSelectActivity.applyDraftSettings();
        }
    }
}
