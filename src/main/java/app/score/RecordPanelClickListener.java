package app.score;

import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;

import app.edit.undo.RangeInsertAction;
import app.model.Duration;
import app.model.Score;
import app.model.Staff;
import app.notes.RecordedNotesPlayer;

/**
 * The buttons of the record-from-microphone panel. 0 records again, 1 cancels (closes the panel
 * before recording, otherwise drops the recording), 2 is the main button (start, stop, or add the
 * notes to the song as one undoable step), 3 and 12 pick the source, 4 to 6 the smallest note, 7
 * and 8 the count-in, 9 to 11 the metronome, 13 to 15 the staff split, 16 plays the result and
 * 17 opens it in the note editor.
 */
public final class RecordPanelClickListener implements View.OnClickListener {
    public final AudioRecordingDialog dialog;
    public final int kind;

    public RecordPanelClickListener(AudioRecordingDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        AudioRecordingDialog d = dialog;
        switch (kind) {
            case 0:
                d.reset();
                return;
            case 1:
                if (d.state == AudioRecordingDialog.statePrepare) {
                    d.saveSettings();
                    d.dialogView.setVisibility(View.GONE);
                } else {
                    d.reset();
                }
                return;
            case 2:
                if (d.state == AudioRecordingDialog.statePrepare) {
                    d.startRecording();
                } else if (d.state == AudioRecordingDialog.stateRecord) {
                    d.stopRecording();
                } else if (d.state == AudioRecordingDialog.stateResult && d.session != null) {
                    addToSong(d);
                }
                return;
            case 3:
                d.setOption(0, 1);
                return;
            case 12:
                d.setOption(0, 0);
                return;
            case 4:
            case 5:
            case 6:
                d.setOption(1, kind - 4);
                return;
            case 7:
            case 8:
                d.setOption(2, kind - 7);
                return;
            case 9:
            case 10:
            case 11:
                d.setOption(3, kind - 9);
                return;
            case 13:
            case 14:
            case 15:
                d.setOption(4, kind - 13);
                return;
            case 16: {
                RecordedNotesPlayer player = d.player;
                if (player != null && player.playing) {
                    d.stopPlayback();
                    return;
                }
                if (player == null) {
                    player = d.player = new RecordedNotesPlayer();
                }
                if (d.session != null && player.startPlayback(d.session.notes, d.selectedTempo())) {
                    d.playButton.setText(R.string.record_audio_stop_playing);
                }
                return;
            }
            default: {
                if (d.session == null) {
                    return;
                }
                d.stopPlayback();
                if (d.previewPanel == null) {
                    d.previewPanel = new NoteEditorDialog(d.container, new CallbackAdapter(d, 20));
                }
                Duration ts = d.session.lane.timeSignature;
                d.previewPanel.show(new ArrayList(d.session.notes), ts.numerator, 1920 / ts.denominator,
                        d.selectedTempo(), true, false);
                d.dialogView.setVisibility(View.GONE);
                d.previewPanel.view.setVisibility(View.VISIBLE);
                d.previewPanel.view.bringToFront();
            }
        }
    }

    /**
     * The measures of the transcription go into the selected staff (and the one below it when the
     * notes were split on two staves) at the selected measure, as one undoable step.
     */
    private static void addToSong(AudioRecordingDialog d) {
        SongEditingActivity activity = d.listener.activity;
        Score song = activity.currentSong;
        if (song.tracks.isEmpty()) {
            return;
        }
        int index = Math.max(0, Math.min(song.tracks.size() - 1, activity.selectedTrackIndex));
        Staff pane = song.tracks.get(index);
        Staff second = d.session.secondMeasures != null && index + 1 < song.tracks.size()
                ? song.tracks.get(index + 1) : null;
        int position = activity.activeSelection != null ? pane.bars.indexOf(activity.activeSelection) : -1;
        RangeInsertAction action = new RangeInsertAction(activity.editState, song, pane, second,
                d.session.measures, second != null ? d.session.secondMeasures : null, position);
        action.play();
        activity.editState.executeCommand(action);
        d.reset();
        d.dialogView.setVisibility(View.GONE);
    }
}
