package app.ui4;

import android.view.View;

import com.sc.scorecreator.RecordingActivity;
import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;
import java.util.List;

import app.notes.Note;
import app.recording.RawNote;
import app.score.NoteEditorCallback;
import app.ui3.AppSettings;
import app.ui3.ChordEvent;
import app.ui3.ChordOption;
import app.ui3.ScoreBuilder2;

/**
 * Gets the notes edited in the recording screen's note editor. Confirmed notes become the score
 * for the song editor, built as for unedited recorded notes; either way the editor closes.
 */
public final class RecordedNotesPicker implements NoteEditorCallback {
    public final RecordingActivity activity;

    public RecordedNotesPicker(RecordingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNotesPicked(int gridTicks, List notes) {
        activity.noteEditorDialog.view.setVisibility(View.GONE);
        // Ticks are 480 a quarter note and the builder counts in quarter notes.
        ArrayList options = new ArrayList<>();
        for (Object item : notes) {
            Note note = (Note) item;
            ChordOption option = new ChordOption();
            option.start = note.tick / 480.0F;
            option.originalStart = option.start;
            option.noteEvent = new ChordEvent();
            option.noteEvent.pitch = note.pitch;
            option.noteEvent.duration = note.duration / 480.0F;
            options.add(option);
        }
        RawNote rawNote = new RawNote();
        // DIVISIONS counts in quarter notes, the builder in whole notes.
        rawNote.noteLength = RecordingActivity.DIVISIONS[activity.unitSelection] / 4;
        rawNote.splitKeyIndex = activity.isSplitActive() ? activity.splittingPointSeek.getProgress() : -1;
        try {
            SongEditingActivity.instance.pendingScoreModel = new ScoreBuilder2(rawNote).buildScore(options, AppSettings.recordingArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.recordingsHandled = true;
    }

    @Override
    public void onCancel() {
        activity.noteEditorDialog.view.setVisibility(View.GONE);
    }
}
