/*
 * Handles taps on the controls of a TrackListView's track headers. MIDI rows are numbered after
 * the audio tracks, so a row index is converted before the track editor is used. Depending on
 * action, it edits or renames a track, toggles the single armed track and refreshes the headers,
 * or passes deletion and the clip menu to static TrackListView methods.
 */
package app.score;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.dialog.EditorCallbacks;
import app.midi.MidiDeviceManager;
import app.model.Track2;
import app.ui4.SongTitleRenameListener;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

/**
 * Click handler for track list rows. action selects the behavior: 0 edits or renames, 1 and 2 arm,
 * 3 deletes the track, and any other value opens the clip menu.
 */
public final class TrackClickListener implements View.OnClickListener {
    public final int action;
    public final TrackListView trackView;
    public final int trackIndex;

    public TrackClickListener(TrackListView trackView, int trackIndex, int action) {
        this.action = action;
        this.trackView = trackView;
        this.trackIndex = trackIndex;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Nothing happens without a listener. The listener is cast to EditorCallbacks to
                // reach the editing activity.
                if (trackView.listener != null) {
                    if (trackView.isMidiTrack(trackIndex)) {
                        ((EditorCallbacks) trackView.listener).activity.showTrackEditor(trackIndex - trackView.audioTrackCount());
                    } else {
                        // Audio track: ask for a new track name.
                        SongEditingActivity activity = ((EditorCallbacks) trackView.listener).activity;
                        // The index is checked against audioTracks first, so an out-of-range row
                        // shows no dialog.
                        if (trackIndex >= 0 && trackIndex < activity.currentSong.audioTracks.size()) {
                            Track2 track = (Track2) activity.currentSong.audioTracks.get(trackIndex);
                            EditText nameInput = new EditText(activity);
                            nameInput.setSingleLine(true);
                            nameInput.setText(track.name);
                            // Puts the cursor at the end of the current name.
                            nameInput.setSelection(nameInput.getText().length());
                            FrameLayout frame = new FrameLayout(activity);
                            // 20dp side and 8dp top padding come from screenDensity; the rename
                            // itself is done by SongTitleRenameListener on OK.
                            int padding = Math.round(SongEditingActivity.screenDensity * 20.0F);
                            frame.setPadding(padding, Math.round(SongEditingActivity.screenDensity * 8.0F), padding, 0);
                            frame.addView(nameInput);
                            new AlertDialog.Builder(activity).setTitle(R.string.audio_rename_track).setView(frame)
                                    .setNegativeButton(R.string.question_cancel, null)
                                    .setPositiveButton(R.string.question_ok,
                                            new SongTitleRenameListener(activity, nameInput, track, trackIndex))
                                    .show();
                        }
                    }
                }
                return;
            case 1:
                // Arming is locked while recording.
                if (trackView.recording) {
                    return;
                }
                // Tapping the armed track again disarms it (-1), and tapping another moves the arm
                // there, so at most one track is armed. The headers are rebuilt and laid out again
                // to show the new state.
                trackView.armedTrack = trackView.armedTrack != trackIndex ? trackIndex : -1;
                trackView.buildTrackHeaders();
                trackView.layoutTrackHeaders();
                trackView.requestLayout();
                return;
            case 2:
                if (trackView.recording) {
                    return;
                }
                trackView.armedTrack = trackView.armedTrack != trackIndex ? trackIndex : -1;
                // The MIDI device manager is started and the device list refreshed only when
                // isMidiTrack holds for the new armedTrack.
                if (trackView.isMidiTrack(trackView.armedTrack)) {
                    MidiDeviceManager.getInstance().start();
                    trackView.updateMidiDevices();
                }
                trackView.buildTrackHeaders();
                trackView.layoutTrackHeaders();
                trackView.requestLayout();
                return;
            case 3:
                // Deletion and the clip menu are passed to static TrackListView methods; the menu
                // also receives the clicked view.
                TrackListView.deleteTrack(trackView, trackIndex);
                return;
            default:
                TrackListView.onActionClicked(trackView, trackIndex, view);
                return;
        }
    }
}
