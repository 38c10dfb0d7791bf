/*
 * Closes a piano roll dialog; in mode 0 it discards the editor's changes, and in any other mode it
 * writes them back into the score. To write back, it captures an ElementState for each chord in
 * the owner's chords. Each editor note is then matched to its chord by grid index, and it sets
 * that state's tick offset, length and velocity for one slot. After the dialog is hidden, an
 * ElementLayoutEdit built from the chords and states is played and run through the edit state, but
 * only when a note was selected and the edit reports a change.
 */
package app.score;

import android.view.View;

import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;

import app.editing.ElementLayoutEdit;
import app.editing.ElementState;
import app.ui4.SongEditingRefresher;
import app.model.Chord;
import app.model.Staff;
import app.notes.Note;

public final class ExportClickListener implements View.OnClickListener {
    public final SongEditingRefresher activity;
    public final int mode;
    public final PianoRollDialog owner;

    public ExportClickListener(PianoRollDialog pianoRollDialog, SongEditingRefresher songEditingRefresher, int mode) {
        this.mode = mode;
        this.owner = pianoRollDialog;
        this.activity = songEditingRefresher;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                {
                    // Stops the owner, then stops and hides the activity's piano roll dialog
                    // without reading any notes.
                    this.owner.stopListening();
                    PianoRollDialog pianoRollDialog = this.activity.activity.pianoRollDialog;
                    pianoRollDialog.stopListening();
                    pianoRollDialog.dialogView.setVisibility(View.GONE);
                    return;
                }
            default:
                {
                    PianoRollDialog owner = this.owner;
                    owner.stopListening();
                    Staff elementGroup = owner.selectedNote;
                    ArrayList states = new ArrayList<>();
                    // states is filled in the same order as elements, so index k of one matches
                    // index k of the other.
                    ArrayList elements = new ArrayList(owner.chords);
                    int size = elements.size();
                    int i = 0;
                    while (i < size) {
                        Object element = elements.get(i);
                        i++;
                        states.add(ElementState.capture((Chord) element));
                    }
                    for (Note note : owner.noteEditor.getNotes()) {
                        int step = PianoRollDialog.gridIndexOf(note);
                        // Only the low six bits of flags pick the chord note's slot. For example,
                        // flags 70 gives slot 6.
                        int slot = note.flags % 64;
                        // Notes whose grid index is outside the captured states are ignored.
                        if (step >= 0 && step < states.size()) {
                            ElementState state = (ElementState) states.get(step);
                            int tick = note.tick;
                            int stepForBase = PianoRollDialog.gridIndexOf(note);
                            int baseTick;
                            // baseTick is 0 when the index falls outside tickPositions.
                            if (stepForBase >= 0) {
                                int[] baseTicks = owner.tickPositions;
                                if (stepForBase < baseTicks.length) {
                                    baseTick = baseTicks[stepForBase];
                                } else {
                                    baseTick = 0;
                                }
                            } else {
                                baseTick = 0;
                            }
                            // The offset from the grid position is kept within ±480 ticks. Tick
                            // 1000 over base 960 gives 40; tick 1600 over base 960 gives 480.
                            state.x = Math.max(-480, Math.min(480, tick - baseTick));
                            int length = note.duration;
                            // A missing base length counts as unchanged. A changed length is
                            // raised to at least 12, so 5 is stored as 12.
                            Integer baseLength = (Integer) owner.cache.get(note.flags);
                            // 0 marks a length left unchanged
                            state.y = length == (baseLength != null ? baseLength.intValue() : note.duration) ? 0 : Math.max(12, note.duration);
                            // The cache is keyed by the note's full flags value. With a base
                            // length of 96, a note of 96 stores 0 and a note of 48 stores 48.
                            int[] velocities = state.values;
                            // Slots beyond the velocities array are ignored.
                            if (slot < velocities.length) {
                                velocities[slot] = note.velocity;
                            }
                        }
                    }
                    SongEditingActivity editingActivity = this.activity.activity;
                    PianoRollDialog pianoRollDialog = editingActivity.pianoRollDialog;
                    pianoRollDialog.stopListening();
                    pianoRollDialog.dialogView.setVisibility(View.GONE);
                    // The dialog is hidden either way, but the edit is built only when a note was
                    // selected.
                    if (elementGroup != null) {
                        ElementLayoutEdit edit = new ElementLayoutEdit(editingActivity.editState, elements, states);
                        // An unchanged edit is neither played nor recorded as a command.
                        if (edit.isModified()) {
                            edit.play();
                            editingActivity.editState.executeCommand(edit);
                        }
                    }
                    return;
                }
        }
    }
}
