/*
 * Declares per-note checks of whether a note may be played and whether it may be recorded.
 */
package app.ui3;

public interface NoteFilter {
    boolean isPlayable(int note);

    boolean isRecordable(int note);
}
