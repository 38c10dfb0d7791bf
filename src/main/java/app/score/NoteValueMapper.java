/*
 * Declares one method that maps a note and an int to an int.
 */
package app.score;

import app.notes.Note;

public interface NoteValueMapper {
    int transformNote(Note note, int n);
}
