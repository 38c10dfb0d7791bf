/*
 * Moves every non-rest note stop in a selection, together with its grace-note stops, up or down by
 * seven note indexes. Execute first checks every affected note and shifts nothing unless all stay
 * within 0 to 28, so the whole selection either moves or stays. The outcome is stored in the
 * result map under "allNotesTransposed". Undo and redo move the notes back or forward only if
 * execute actually moved them, and each shift asks the renderer to refresh the layout.
 */
package com.sc.scorecreator.command.note;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.render.helper.SongRenderer;

import java.util.HashMap;
import java.util.List;

public class NoteStopsTransposeCommand extends Command {

    List<NoteStop> noteStops;
    boolean transposeUp;
    /**
     * Set by execute; undo and redo act only when it is true.
     */
    boolean canExecute;
    public NoteStopsTransposeCommand(SongRenderer renderer, List<NoteStop> noteStops, boolean transposeUp) {
        super(renderer);
        this.noteStops = noteStops;
        this.transposeUp = transposeUp;
    }

    /**
     * Adds indexChange to every note of every non-rest stop and its grace stops, narrowing the
     * result to a byte. Execute's range check keeps values within 0 to 28, so the narrowing never
     * wraps.
     */
    private void transpose(int indexChange) {
        for (NoteStop noteStop: noteStops) {
            if(!noteStop.isRestStop()) {
                for (SingleNote note : noteStop.getNotes()) {
                    note.setIndex((byte) (note.getIndex() + indexChange));
                }
                if(noteStop.getGracedNotes() != null && noteStop.getGracedNotes().size() > 0) {
                    for(NoteStop graceNoteStop : noteStop.getGracedNotes()) {
                        for (SingleNote note : graceNoteStop.getNotes()) {
                            note.setIndex((byte) (note.getIndex() + indexChange));
                        }
                    }
                }
            }
        }
        renderer.refreshLayoutWhenEditingNoteStops(noteStops);
    }

    @Override
    public void execute() {
        // one octave is 7 note indexes
        int indexChange = transposeUp ? 7 : -7;
        // Any one note out of range clears this flag and stops the scan of the remaining stops.
        canExecute = true;
        for (NoteStop noteStop : noteStops) {
            if (!noteStop.isRestStop()) {
                for (SingleNote note : noteStop.getNotes()) {
                    // For example, index 25 moved up gives 32, which is 29 or more, so nothing is
                    // transposed. Index 3 moved down gives -4 and is rejected the same way.
                    if (note.getIndex() + indexChange < 0 || note.getIndex() + indexChange >= 29) {
                        canExecute = false;
                        break;
                    }
                }
                if (canExecute && noteStop.getGracedNotes() != null) {
                    for (NoteStop graceNoteStop : noteStop.getGracedNotes()) {
                        for (SingleNote note : graceNoteStop.getNotes()) {
                            if (note.getIndex() + indexChange < 0 || note.getIndex() + indexChange >= 29) {
                                canExecute = false;
                            }
                        }
                    }
                }
            }
            if(!canExecute) {
                break;
            }
        }
        if(canExecute ) {
            transpose(indexChange);
        }
        // A new map is created on each run, so the flag always describes the latest execute.
        commandResult  = new HashMap<>();
        commandResult.put("allNotesTransposed", canExecute);
    }

    @Override
    public void undo() {
        if(canExecute) {
            // Applies the opposite shift of the same size, returning each note to its earlier
            // index.
            transpose(transposeUp ? -7 : 7);
        }

    }

    @Override
    public void redo() {
        if(canExecute) {
            transpose(transposeUp ? 7 : -7);
        }
    }
}
