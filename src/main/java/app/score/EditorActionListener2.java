/*
 * Dispatches the note editor dialog's buttons by action: 0 toggles playback, 1 snaps notes to the
 * grid, 2 deletes the selection, 3 confirms the notes to the dialog's listener, 4 undoes, and any
 * other value redoes. Every branch works on the owning dialog's note roll, player and undo and
 * redo stacks. Every branch except play and undo or redo on an empty stack calls stopPlayback
 * before changing notes, so playback never runs over a changed note list.
 */
package app.score;

import android.view.View;

import app.handlers.CallbackAdapter;
import app.notes.Note;
import app.notes.NoteUtils;
import app.notes.RecordedNotesPlayer;
import com.sc.scorecreator.R;
import java.util.ArrayList;
import java.util.List;
import layout.NoteEditorView;

public final class EditorActionListener2 implements View.OnClickListener {
    public final int action;
    public final NoteEditorDialog owner;

    public EditorActionListener2(NoteEditorDialog noteEditorDialog, int action) {
        this.action = action;
        this.owner = noteEditorDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Toggle playback of the edited notes
                NoteEditorDialog owner = this.owner;
                RecordedNotesPlayer dialog = owner.player;
                // The player is created lazily on the first play and reused afterwards; a click
                // while it is playing stops it instead.
                if (dialog == null || !dialog.playing) {
                    if (dialog == null) {
                        owner.player = new RecordedNotesPlayer();
                        owner.player.listener = new CallbackAdapter(owner, 27);
                    }
                    // The button switches to the stop label only when startPlayback reports
                    // success; on failure the label is left as it was.
                    if (owner.player.startPlayback(owner.noteRoll.getNotes(), owner.tempo)) {
                        owner.playButton.setText(owner.context.getString(R.string.record_audio_stop_playing));
                        return;
                    }
                    return;
                }
                owner.stopPlayback();
                return;
            case 1:
                // Snap note starts and ends to the grid; optionally keep notes from starting together
                NoteEditorDialog owner2 = this.owner;
                owner2.stopPlayback();
                NoteEditorView noteRoll = owner2.noteRoll;
                List notes = noteRoll.getNotes();
                int gridTicks = owner2.getGridTicks();
                boolean allowOverlap = owner2.allowOverlap;
                int i = gridTicks;
                // The grid step is at least 1, so the divisions below never divide by zero; a grid
                // of 0 gives step 1 and leaves every tick unchanged.
                int max = Math.max(1, i);
                // The notes are sorted by tick first, so the "previous note" in the loop is the
                // one with the nearest earlier start.
                ArrayList sortedByTick = NoteUtils.sortedByTick(notes);
                ArrayList copyNotes = NoteUtils.copyNotes(sortedByTick);
                Note note = null;
                for (int index = 0; index < copyNotes.size(); index++) {
                    Note note2 = (Note) copyNotes.get(index);
                    // The start rounds to the nearest grid multiple: tick 250 on a 120 grid gives
                    // 250/120 = 2.08, then 2, then 240.
                    int round = (int) Math.round(((double) note2.tick) / ((double) max)) * max;
                    // When allowOverlap is set, a start that rounds onto or before the previous
                    // note's already-snapped start is pushed one step past it; a previous start of
                    // 240 and a rounded start of 240 become 360.
                    if (allowOverlap && note != null && round <= note.tick) {
                        round = note.tick + max;
                    }
                    // The end is rounded from the unsnapped end, and the duration is floored at
                    // one step; tick 250 with duration 100 ends at 350 and rounds to 360, giving
                    // 120 from start 240, while a start pushed to 360 gives 0, raised to 120.
                    int endTick = (int) Math.round(((double) note2.endTick()) / ((double) max)) * max;
                    note2.tick = round;
                    note2.duration = Math.max(max, endTick - round);
                    note = note2;
                }
                if (allowOverlap) {
                    NoteUtils.clipNoteDurations(copyNotes, 0);
                }
                // The snapped notes are sorted again, because pushing starts forward can change
                // their order.
                noteRoll.setNotes(NoteUtils.sortedByTick(copyNotes));
                owner2.setDeleteEnabled(false);
                owner2.commitNotes();
                return;
            case 2:
                NoteEditorDialog owner3 = this.owner;
                owner3.stopPlayback();
                owner3.noteRoll.deleteSelection();
                return;
            case 3:
                NoteEditorDialog owner4 = this.owner;
                owner4.stopPlayback();
                // Hands the current grid size and notes to the dialog's listener, which must be
                // non-null here.
                owner4.listener.onNotesPicked(owner4.getGridTicks(), owner4.noteRoll.getNotes());
                return;
            case 4:
                // Undo
                NoteEditorDialog owner5 = this.owner;
                NoteEditorView noteRoll2 = owner5.noteRoll;
                ArrayList arrayList = owner5.undoStack;
                // On an empty undo stack the click does nothing, and playback is not stopped.
                if (!arrayList.isEmpty()) {
                    owner5.stopPlayback();
                    // The current notes are pushed onto the redo stack before the popped list
                    // replaces them in both owner.notes and the note roll, so redo can return to
                    // them.
                    owner5.redoStack.add(NoteUtils.copyNotes(noteRoll2.getNotes()));
                    List previous = (List) arrayList.remove(arrayList.size() - 1);
                    owner5.notes = previous;
                    noteRoll2.setNotes(previous);
                    owner5.setDeleteEnabled(false);
                    owner5.updateUndoRedo();
                    return;
                }
                return;
            default:
                // Redo
                NoteEditorDialog owner6 = this.owner;
                NoteEditorView noteRoll3 = owner6.noteRoll;
                ArrayList arrayList2 = owner6.redoStack;
                if (!arrayList2.isEmpty()) {
                    owner6.stopPlayback();
                    // Mirrors undo: the current notes go onto the undo stack and the last redo
                    // entry becomes the shown notes.
                    owner6.undoStack.add(NoteUtils.copyNotes(noteRoll3.getNotes()));
                    List next = (List) arrayList2.remove(arrayList2.size() - 1);
                    owner6.notes = next;
                    noteRoll3.setNotes(next);
                    owner6.setDeleteEnabled(false);
                    owner6.updateUndoRedo();
                    return;
                }
                return;
        }
    }
}
