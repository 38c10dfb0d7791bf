/*
 * Plain holder for a note with its staff, voice, line, tick span, dots and tuplet index.
 */
package app.edit.undo;

import app.model.Note;

public final class NoteState {
    public int staffIndex;
    public int voice;
    public Note note;
    public int line;
    public long startTick;
    public long endTick;
    public int dotCount = 0;
    public int tupletIndex = -1;

    public NoteState() {
    }
}
