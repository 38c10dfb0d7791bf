/*
 * Receives either a closing notice or a chosen Note.
 */
package app.score;

import app.notes.Note;

public interface ResultCallback {
    void onClosed();

    void onSelected(Note note);
}
