/*
 * A NoteStop that also carries its own list of NoteStops, starting empty. The getter returns the
 * list itself, so callers change it in place, and the setter replaces it.
 */
package com.sc.scorecreator.model.music;

import java.util.ArrayList;
import java.util.List;

public class TwoLayerNoteStop extends NoteStop {

    private List<NoteStop> noteStops;

    public TwoLayerNoteStop() {
        super();
        noteStops = new ArrayList<>();
    }

    public List<NoteStop> getNoteStops() {
        return noteStops;
    }

    public void setNoteStops(List<NoteStop> noteStops) {
        this.noteStops = noteStops;
    }
}
