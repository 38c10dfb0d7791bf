package app.score;

import java.util.List;

/** Gets the notes picked in the note editor, or hears that it was cancelled. */
public interface NotesPickerListener {
    void onNotesPicked(int measures, List notes);

    void onCancel();
}
