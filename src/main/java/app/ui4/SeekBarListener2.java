/*
 * Reacts to seek bar movement on several recording and note-editing screens, and kind picks the
 * screen and the type target is cast to. Velocity bars in the drum grid (kind 3), MIDI roll (kind
 * 6) and piano roll (remaining kinds) map progress p to velocity p + 1 on the selected notes. For
 * these, onStartTrackingTouch clears a flag, and each user change during the drag sets it again.
 * onStopTrackingTouch saves an undo state or commits only when the flag is set, so a touch that
 * changed nothing records nothing. Other kinds refresh labels or controls, and kind 2
 * re-transcribes audio when its split-point bar is released.
 */
package app.ui4;

import android.widget.SeekBar;

import app.model.CursorPosition;
import app.notes.Note;
import app.score.AudioRecordingDialog;
import app.score.DrumGridDialog;
import app.score.MidiRollDialog;
import app.score.MidiTrackDialog;
import app.score.PianoRollDialog;
import app.score.InsertMeasuresDialog;
import com.sc.scorecreator.RecordingActivity;
import com.sc.scorecreator.SongInfoEditingActivity;

import java.util.Iterator;

import layout.DrumGridView;
import layout.NoteEditorView;

public final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    /**
     * Cast per kind: RecordingActivity, SongInfoEditingActivity, AudioRecordingDialog,
     * DrumGridDialog, Runnable, InsertMeasuresDialog, MidiRollDialog and MidiTrackDialog for kinds
     * 0 to 7, and PianoRollDialog for any other kind.
     */
    public final Object target;

    public SeekBarListener2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                RecordingActivity recording = (RecordingActivity) target;
                // progress is used directly as an array index, so the bar's maximum must stay
                // below PITCH_LABELS.length.
                recording.splittingPointLabel.setText(RecordingActivity.PITCH_LABELS[progress]);
                return;

            case 1:
                SongInfoEditingActivity songInfo = (SongInfoEditingActivity) target;
                String[] strArr = SongInfoEditingActivity.invalidFileNameChars;
                songInfo.updateSwingRatioText();
                return;

            case 2:
                AudioRecordingDialog audioDialog = (AudioRecordingDialog) target;
                audioDialog.refreshControls();
                return;

            case 3:
                DrumGridDialog drumDialog = (DrumGridDialog) target;
                DrumGridView grid = drumDialog.drumGridView;
                // Only user drags with a selected note change velocity; changes made from code,
                // where fromUser is false, leave the model untouched.
                if (fromUser && drumDialog.getSelectedNote() != null) {
                    drumDialog.stopListening();
                    CursorPosition cursor = drumDialog.gridModel;
                    // Velocity is progress + 1, so progress 0 gives 1 and progress 126 gives 127;
                    // the selected row is mapped through visibleRows before the model is updated.
                    cursor.setVelocity(progress + 1, (Integer) drumDialog.visibleRows.get(grid.getSelectedRow()), grid.getSelectedCell());
                    drumDialog.velocityLabel.setText(String.valueOf(progress + 1));
                    grid.refresh();
                    // Set after the edit so onStopTrackingTouch knows a change happened during
                    // this drag.
                    drumDialog.listening = true;
                    return;
                }
                return;

            case 4:
                // Kind 4 runs the supplied Runnable on user changes only.
                if (fromUser) { ((Runnable) target).run(); }
                return;

            case 5:
                ((InsertMeasuresDialog) target).refresh();
                return;

            case 6:
                MidiRollDialog midiRoll = (MidiRollDialog) target;
                NoteEditorView noteEditor = midiRoll.noteEditor;
                if (fromUser && noteEditor.getSelectedNote() != null) {
                    int newVelocity = progress + 1;
                    Note note = noteEditor.getSelectedNote();
                    if (note != null) {
                        midiRoll.stopListening();
                        Iterator<Note> iterator = noteEditor.getSelectedNotes().iterator();
                        while (iterator.hasNext()) {
                            Note next = iterator.next();
                            next.velocity = newVelocity;
                        }
                        note.velocity = newVelocity;
                        midiRoll.velocityLabel.setText(String.valueOf(newVelocity));
                    }
                    // Marks that the drag changed something; onStopTrackingTouch reads it to
                    // decide whether to push an undo state.
                    midiRoll.listening = true;
                    return;
                }
                return;

            case 7:
                MidiTrackDialog trackDialog = (MidiTrackDialog) target;
                trackDialog.updateLabels();
                // Labels follow every change, but commitChanges runs only for user moves.
                if (fromUser) { trackDialog.commitChanges(false); }
                return;

            default:
                PianoRollDialog pianoRoll = (PianoRollDialog) target;
                NoteEditorView editor2 = pianoRoll.noteEditor;
                Note selectedNote = editor2.getSelectedNote();
                if (fromUser && selectedNote != null) {
                    pianoRoll.stopListening();
                    Iterator<Note> iterator2 = editor2.getSelectedNotes().iterator();
                    while (iterator2.hasNext()) {
                        Note next2 = iterator2.next();
                        next2.velocity = progress + 1;
                    }
                    selectedNote.velocity = progress + 1;
                    pianoRoll.velocityLabel.setText(String.valueOf(selectedNote.velocity));
                    // hasChanges plays the role that listening plays for the other editors:
                    // cleared at touch start, set here, read at touch stop.
                    pianoRoll.hasChanges = true;
                    return;
                }
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar s) {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
                break;
            // Clearing listening at touch start means only a change made during this drag enables
            // the undo push on release.
            case 3:
                ((DrumGridDialog) this.target).listening = false;
                break;
            case 6:
                ((MidiRollDialog) this.target).listening = false;
                // falls through
            case 4:
            case 5:
                return;
            default:
                ((PianoRollDialog) this.target).hasChanges = false;
                // falls through
            case 7:
                return;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar s) {
        switch (this.kind) {
            case 0:
            case 1:
                break;

            case 2: {
                AudioRecordingDialog audioDialog = (AudioRecordingDialog) this.target;
                // Only the split-point bar triggers re-transcription, and only when state equals 4
                // and a session exists; settings are rebuilt and saved before transcribe runs and
                // the result is shown.
                if (s == audioDialog.splitPointSeek && audioDialog.state == 4 && audioDialog.session != null) {
                    audioDialog.stopPlayback();
                    audioDialog.session.config = audioDialog.buildSettings();
                    audioDialog.saveSettings();
                    audioDialog.session.transcribe();
                    audioDialog.showResult();
                }
                break;
            }

            case 3: {
                DrumGridDialog drumDialog = (DrumGridDialog) this.target;
                if (drumDialog.listening && drumDialog.getSelectedNote() != null) {
                    DrumGridView grid = drumDialog.drumGridView;
                    Integer rowItem = (Integer) drumDialog.visibleRows.get(grid.getSelectedRow());
                    // Passes the row's value and the final velocity (progress + 1) to previewNote,
                    // then pushes an undo state.
                    drumDialog.previewNote(rowItem, s.getProgress() + 1);
                    drumDialog.pushUndo();
                    return;
                }
                return;
            }

            case 6: {
                MidiRollDialog midiRoll = (MidiRollDialog) this.target;
                if (midiRoll.listening && midiRoll.noteEditor.getSelectedNote() != null) {
                    midiRoll.pushUndoState();
                }
            }
                // falls through
            case 4:
            case 5:
                return;

            default: {
                PianoRollDialog pianoRoll = (PianoRollDialog) this.target;
                if (pianoRoll.hasChanges && pianoRoll.noteEditor.getSelectedNote() != null) {
                    // Commits only if a user change happened during this drag and a note is still
                    // selected.
                    pianoRoll.commitNotes();
                }
            }
                // falls through
            case 7:
                return;
        }
    }
}
