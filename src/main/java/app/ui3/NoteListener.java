/*
 * A callback that receives a note number, a time and an integer type for each event.
 */
package app.ui3;

public interface NoteListener {
    void onNoteEvent(int note, long time, int type);
}
