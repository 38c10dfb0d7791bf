/*
 * Dispatches piano-roll dialog button clicks by action code: 0 toggles select mode, 1 starts or
 * stops playback, 2 snaps ticks to the grid, 3 adds random tick and velocity offsets, 4 restores
 * ticks, durations and velocities from the dialog's tables, 5 undoes and any other value redoes.
 * The edit actions stop playback first, change the editor's notes in place, refresh the layout and
 * then call commitNotes. Undo and redo move copied note lists between the dialog's two stacks and
 * install the popped list as both currentNotes and the editor's notes.
 */
package app.score;

import android.view.View;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import app.notes.Note;
import app.notes.NoteUtils;
import app.notes.RecordedNotesPlayer;
import layout.NoteEditorView;

public final class EditorActionListener implements View.OnClickListener {
    public final PianoRollDialog owner;
    /**
     * Fixed per button; any value above 5 takes the redo branch.
     */
    public final int action;

    public EditorActionListener(PianoRollDialog pianoRollDialog, int n) {
        this.action = n;
        this.owner = pianoRollDialog;
    }

    @Override
    public final void onClick(View view) {
        NoteEditorView noteEditorView;
        PianoRollDialog pianoRollDialog;
        switch (this.action) {
            case 0: {
                pianoRollDialog = this.owner;
                noteEditorView = pianoRollDialog.noteEditor;
                noteEditorView.setSelectMode(!noteEditorView.selectMode);
                // The button's selected state mirrors the mode just set.
                pianoRollDialog.selectButton.setSelected(noteEditorView.selectMode);
                break;
            }
            case 1: {
                pianoRollDialog = this.owner;
                // A press while playing stops playback instead of restarting it.
                if (pianoRollDialog.playback != null && pianoRollDialog.playback.playing) {
                    pianoRollDialog.stopListening();
                    break;
                }
                // The player is created once and then reused; its completion listener is a
                // PlaybackController with code 2.
                if (pianoRollDialog.playback == null) {
                    PianoRollDialog pianoRollDialog2 = pianoRollDialog;
                    RecordedNotesPlayer recordedNotesPlayer = new RecordedNotesPlayer();
                    pianoRollDialog2.playback = recordedNotesPlayer;
                    recordedNotesPlayer.listener = new PlaybackController(pianoRollDialog, 2);
                }
                // Playback gets copies, so the velocity change below never reaches the editor's
                // notes.
                ArrayList<Note> arrayList = new ArrayList<Note>();
                for (Note note : pianoRollDialog.noteEditor.getNotes()) {
                    Note note2 = note.copy();
                    int n = note.velocity;
                    // A velocity of 0 or below plays at 63. Case 4 stores 0, so notes reset there
                    // still sound.
                    if (n <= 0) {
                        n = 63;
                    }
                    note2.velocity = n;
                    arrayList.add(note2);
                }
                // The button label changes only when startPlayback reports that it started.
                if (!pianoRollDialog.playback.startPlayback(arrayList, pianoRollDialog.pixelsPerBeat)) break;
                pianoRollDialog.listenButton.setText((CharSequence)pianoRollDialog.context.getString(R.string.record_audio_stop_playing));
                break;
            }
            case 2: {
                pianoRollDialog = this.owner;
                pianoRollDialog.stopListening();
                // Grid step in ticks, kept at least 1 so the division below never divides by zero.
                int n = Math.max(1, pianoRollDialog.currentGridTicks());
                // Notes with the same gridIndexOf value share one snapped tick. The first note
                // seen for an index computes it, and later notes reuse it, so they stay together.
                HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
                noteEditorView = pianoRollDialog.noteEditor;
                for (Note note : noteEditorView.getNotes()) {
                    int n2 = PianoRollDialog.gridIndexOf(note);
                    Integer n3 = hashMap.get(n2);
                    if (n3 == null) {
                        // Rounds to the nearest multiple of the step. With step 120, tick 170
                        // gives 1.42, rounded to 1, so 120; tick 185 gives 1.54, rounded to 2, so
                        // 240. clampTick then limits the result for the note.
                        n3 = pianoRollDialog.clampTick(note, n * (int)Math.round((double)note.tick / (double)n));
                        hashMap.put(n2, n3);
                    }
                    note.tick = n3;
                }
                noteEditorView.refreshLayout();
                pianoRollDialog.commitNotes();
                break;
            }
            case 3: {
                pianoRollDialog = this.owner;
                Random random = pianoRollDialog.random;
                pianoRollDialog.stopListening();
                HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
                noteEditorView = pianoRollDialog.noteEditor;
                for (Note note : noteEditorView.getNotes()) {
                    int velocity;
                    int tick;
                    int n = PianoRollDialog.gridIndexOf(note);
                    Integer n2 = hashMap.get(n);
                    if (n2 == null) {
                        // One offset from -30 to 30 ticks is drawn per grid index, so notes
                        // sharing an index shift together.
                        n2 = random.nextInt(61) - 30;
                        hashMap.put(n, n2);
                    }
                    note.tick = pianoRollDialog.clampTick(note, (tick = note.tick) + n2.intValue());
                    velocity = note.velocity;
                    if (velocity <= 0) {
                        velocity = 63;
                    }
                    // Jitter of -12 to 12 is kept within 1..127. A note with velocity 0 is first
                    // treated as 63, so it ends between 51 and 75.
                    note.velocity = Math.max(1, Math.min(127, velocity + (random.nextInt(25) - 12)));
                }
                noteEditorView.refreshLayout();
                // Refreshes the velocity controls for the selected note, whose velocity may just
                // have changed.
                pianoRollDialog.updateVelocityUi(noteEditorView.getSelectedNote());
                pianoRollDialog.commitNotes();
                break;
            }
            case 4: {
                pianoRollDialog = this.owner;
                pianoRollDialog.stopListening();
                noteEditorView = pianoRollDialog.noteEditor;
                for (Note note : noteEditorView.getNotes()) {
                    int n4 = PianoRollDialog.gridIndexOf(note);
                    // A grid index outside tickPositions, including a negative one, resets the
                    // tick to 0.
                    note.tick = n4 >= 0 && n4 < pianoRollDialog.tickPositions.length ? pianoRollDialog.tickPositions[n4] : 0;
                    // The duration comes from the cache keyed by the note's flags and stays
                    // unchanged when there is no entry.
                    Integer n5 = (Integer) pianoRollDialog.cache.get(note.flags);
                    note.duration = n5 != null ? n5.intValue() : note.duration;
                    note.velocity = 0;
                }
                noteEditorView.refreshLayout();
                pianoRollDialog.updateVelocityUi(noteEditorView.getSelectedNote());
                pianoRollDialog.commitNotes();
                break;
            }
            case 5: {
                pianoRollDialog = this.owner;
                noteEditorView = pianoRollDialog.noteEditor;
                ArrayList<List<Note>> arrayList = pianoRollDialog.undoStack;
                // With an empty stack, undo does nothing and playback keeps running.
                if (!arrayList.isEmpty()) {
                    pianoRollDialog.stopListening();
                    // The current notes are copied onto the redo stack before the snapshot
                    // replaces them, so redo can bring them back.
                    pianoRollDialog.redoStack.add(NoteUtils.copyNotes(noteEditorView.getNotes()));

                    List<Note> undoNotes = arrayList.remove(arrayList.size() - 1);
                    pianoRollDialog.currentNotes = undoNotes;
                    noteEditorView.setNotes(undoNotes);
                    pianoRollDialog.updateVelocityUi(null);
                    // Called after both stacks have changed size.
                    pianoRollDialog.updateUndoRedo();
                    break;
                }
                break;
            }
            default: {
                pianoRollDialog = this.owner;
                noteEditorView = pianoRollDialog.noteEditor;
                ArrayList<List<Note>> arrayList = pianoRollDialog.redoStack;
                // Mirror of undo: the current notes go onto the undo stack and the newest redo
                // snapshot is installed.
                if (!arrayList.isEmpty()) {
                    pianoRollDialog.stopListening();
                    pianoRollDialog.undoStack.add(NoteUtils.copyNotes(noteEditorView.getNotes()));

                    List<Note> redoNotes = arrayList.remove(arrayList.size() - 1);
                    pianoRollDialog.currentNotes = redoNotes;
                    noteEditorView.setNotes(redoNotes);
                    pianoRollDialog.updateVelocityUi(null);
                    pianoRollDialog.updateUndoRedo();
                    break;
                }
                break;
            }
        }
    }
}
