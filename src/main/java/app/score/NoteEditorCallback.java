package app.score;

import java.util.List;

/**
 * Callbacks back from {@link NoteEditorDialog}: either the editor was dismissed
 * ({@link #onCancel}), or the edited notes were confirmed together with the grid size.
 */
public interface NoteEditorCallback {
    void onCancel();
    /**
     * gridTicks is the editor's grid size at the moment of confirming.
     */
    void onNotesPicked(int gridTicks, List updatedNotes);
}
