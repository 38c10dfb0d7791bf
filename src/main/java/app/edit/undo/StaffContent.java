package app.edit.undo;

import java.util.List;

import app.model.Chord;
import app.model.Measure;
import app.model.Staff;

/**
 * Queries on the notes a group of staves holds.
 */
public final class StaffContent {
    private StaffContent() {
    }

    /** True when one of the staves has a note (not a rest) in measure measureIndex or later. */
    public static boolean hasNotesFrom(List staves, int measureIndex) {
        for (Object item : staves) {
            Staff staff = (Staff) item;
            for (int i = Math.max(0, measureIndex); i < staff.bars.size(); i++) {
                Measure measure = staff.bars.get(i);
                for (Object note : measure.notes) {
                    if (!((Chord) note).isRest()) {
                        return true;
                    }
                }
                for (Object note : measure.auxNotes) {
                    if (!((Chord) note).isRest()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
