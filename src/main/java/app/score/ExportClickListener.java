package app.score;

import android.view.View;

import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;

import app.editing.ElementLayoutEdit;
import app.editing.ElementState;
import app.ui4.SongEditingRefresher;
import app.model.ElementGroup;
import app.model.LayoutElement;
import app.notes.Note;

/**
 * Mode 0 closes the piano roll and drops edits. Any other mode writes the note edits back as one
 * undoable layout edit, then closes.
 */
public final class ExportClickListener implements View.OnClickListener {
    public final SongEditingRefresher activity;
    public final int mode;
    public final PianoRollDialog owner;

    public ExportClickListener(PianoRollDialog pianoRollDialog, SongEditingRefresher songEditingRefresher, int i) {
        this.mode = i;
        this.owner = pianoRollDialog;
        this.activity = songEditingRefresher;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                {
                    this.owner.stopPreview();
                    PianoRollDialog pianoRollDialog = this.activity.editingActivity.pianoRollDialog;
                    pianoRollDialog.stopPreview();
                    pianoRollDialog.rootView.setVisibility(8);
                    return;
                }
            default:
                {
                    PianoRollDialog owner = this.owner;
                    owner.stopPreview();
                    ElementGroup elementGroup = owner.elementGroup;
                    ArrayList states = new ArrayList<>();
                    ArrayList elements = owner.elements;
                    int size = elements.size();
                    int i = 0;
                    // There is one state per element, in the same order, so a step index selects a
                    // state.
                    while (i < size) {
                        Object element = elements.get(i);
                        i++;
                        states.add(ElementState.from((LayoutElement) element));
                    }
                    for (Note note : owner.noteEditor.getNotes()) {
                        int step = PianoRollDialog.stepIndexOf(note);
                        // Only the low part of the pitch picks the length slot. For example, pitch
                        // 70 gives slot 6.
                        int slot = note.pitch % 64;
                        // Notes whose step has no state are skipped.
                        if (step >= 0 && step < states.size()) {
                            ElementState state = (ElementState) states.get(step);
                            int tick = note.tick;
                            int stepForBase = PianoRollDialog.stepIndexOf(note);
                            int baseTick;
                            if (stepForBase >= 0) {
                                int[] baseTicks = owner.baseTicks;
                                if (stepForBase < baseTicks.length) {
                                    baseTick = baseTicks[stepForBase];
                                } else {
                                    baseTick = 0;
                                }
                            } else {
                                baseTick = 0;
                            }
                            // The offset is relative to the step's base tick, or 0 when there is
                            // none, and is clamped to ±480. Tick 1000 with base 960 gives 40.
                            state.offset = Math.max(-480, Math.min(480, tick - baseTick));
                            int velocity = note.velocity;
                            // A missing base velocity counts as unchanged. A changed velocity is
                            // raised to at least 12, so 5 is stored as 12.
                            Integer baseVelocity = (Integer) owner.baseVelocities.get(note.pitch);
                            // 0 marks a velocity left unchanged
                            state.velocity = velocity == (baseVelocity != null ? baseVelocity.intValue() : note.velocity) ? 0 : Math.max(12, note.velocity);
                            int[] lengths = state.lengths;
                            // Slots beyond the lengths array are ignored.
                            if (slot < lengths.length) {
                                lengths[slot] = note.length;
                            }
                        }
                    }
                    SongEditingActivity editingActivity = this.activity.editingActivity;
                    PianoRollDialog pianoRollDialog = editingActivity.pianoRollDialog;
                    pianoRollDialog.stopPreview();
                    pianoRollDialog.rootView.setVisibility(8);
                    // The dialog is hidden even when there is no element group to write to.
                    if (elementGroup != null) {
                        // The current layout is captured before apply, so the edit holds both the
                        // old layout and the new states.
                        ElementLayoutEdit edit = new ElementLayoutEdit(editingActivity.editState, ElementLayoutEdit.captureLayout(elementGroup), states);
                        // Edits with no changes are neither applied nor put on the undo stack.
                        if (edit.hasChanges()) {
                            edit.apply();
                            editingActivity.editState.executeCommand(edit);
                        }
                    }
                    return;
                }
        }
    }
}
