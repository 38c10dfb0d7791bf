/*
 * Routes note-editor, result and automation callbacks to one of three dialogs according to the
 * type code and the target object given at construction. onClosed and onSelected treat the target
 * as a MidiRollDialog when type is 3 and as a PianoRollDialog otherwise. onNotesPicked and
 * onCancel always treat it as an AudioRecordingDialog, whatever the type. The target is cast
 * inside each callback, so a target that does not match the type or callback throws
 * ClassCastException only when that callback fires.
 */
package app.score;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import app.notes.Note;
import app.notes.NoteUtils;
import app.notes.TranscriptionSession;
import app.ui3.AppSettings;
import app.ui4.UiRunnable;

import com.sc.scorecreator.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import layout.NoteEditorView;

public final class CallbackAdapter implements NoteEditorCallback, ResultCallback, AutomationListener {
    /**
     * Chooses the branch in onClosed and onSelected: 3 selects the MidiRollDialog path, and any
     * other value selects the PianoRollDialog path.
     */
    public final int type;

    public final Object target;

    public CallbackAdapter(Object target, int type) {
        this.type = type;
        this.target = target;
    }


    @Override
    public void onClosed() {
        switch (this.type) {
            case 3: {
                MidiRollDialog md = (MidiRollDialog) this.target;
                md.stopListening();
                NoteEditorView editor = md.noteEditor;
                boolean changed = false;
                for (Note n : editor.getNotes()) {
                    // Every note is pulled into the clip's tick window. The layout is refreshed
                    // only if a tick moved, but an undo state is pushed either way.
                    int s = md.rollSettings.clampPitch(n.tick);
                    if (s != n.tick) {
                        n.tick = s;
                        changed = true;
                    }
                }
                if (changed) {
                    editor.refreshLayout();
                }
                // The undo state is pushed after the tick loop, so the stored state already holds
                // the moved ticks.
                md.pushUndoState();
                break;
            }
            default: {
                PianoRollDialog dialog = (PianoRollDialog) this.target;
                dialog.stopListening();
                NoteEditorView noteEditor = dialog.noteEditor;
                // Group syncing runs only when a note is selected, but commitNotes below runs in
                // every case.
                if (noteEditor.getSelectedNote() != null) {
                    // Notes in the same group as a selected note take over its tick and duration.
                    for (Note n : noteEditor.getSelectedNotes()) {
                        // If two selected notes share a group, the first one iterated wins.
                        // Selected a then b: a's pass sets b to a's tick, then b's pass copies
                        // that same tick back onto a.
                        int index = PianoRollDialog.gridIndexOf(n);
                        for (Note harmony : noteEditor.getNotes()) {
                            if (harmony != n) {
                                if (PianoRollDialog.gridIndexOf(harmony) == index) {
                                    harmony.tick = n.tick;
                                    harmony.duration = n.duration;
                                }
                            }
                        }
                    }
                    noteEditor.refreshLayout();
                }
                dialog.commitNotes();
            }
        }
    }

    @Override
    public void onNotesPicked(int measures, List notes) {
        AudioRecordingDialog ctx = (AudioRecordingDialog) this.target;
        TranscriptionSession session = ctx.session;
        List picked = NoteUtils.copyNotes(notes);
        ArrayList sorted = NoteUtils.sortedByTick(picked);
        // Staff 1 and staff 2 notes are clipped in separate calls with argument 0; notes on any
        // other staff go to neither call.
        NoteUtils.clipNoteDurations(NoteUtils.filterByStaff(sorted, 1), 0);
        NoteUtils.clipNoteDurations(NoteUtils.filterByStaff(sorted, 2), 0);
        // The notes are stored before splitMeasures, which splits them by the measure count the
        // picker passed in.
        session.notes = sorted;
        session.splitMeasures(measures);
        ctx.showRecordingView();
        ctx.showResult();
    }

    @Override
    public void onSelected(Note note) {
        // Forwards the selected note to the velocity controls of whichever roll dialog the type
        // selects.
        switch (this.type) {
            case 3: {
                ((MidiRollDialog) this.target).updateVelocityControls(note);
                break;
            }
            default: {
                ((PianoRollDialog) this.target).updateVelocityUi(note);
            }
        }
    }

    /**
     * Ignores the type and only returns the recording dialog to its recording view.
     */
    @Override
    public void onCancel() {
        ((AudioRecordingDialog) this.target).showRecordingView();
    }
}
