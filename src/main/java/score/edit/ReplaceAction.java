/*
 * Undoable step with two modes. Mode 0 edits one note's staff and comment: the constructor keeps
 * the chord as target, the note as oldValue, a text as oldValues and the note's current comment as
 * newValue, and sets startIndex to -1. Mode 1, built by the Staff constructors, sets a Mood on the
 * staff's measures from startIndex to endIndex, and on the clef when the range starts at 0. It
 * saves the previous values for stop. Fields are declared with broad types and cast back in each
 * mode.
 */
package score.edit;

import app.action.AbstractStep;
import app.model.Chord;
import app.model.Measure;
import app.model.Mood;
import app.model.Note;
import app.model.Staff;
import app.ui3.ScoreLayout;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An undoable action.
 */
public final class ReplaceAction extends AbstractStep {
    public Serializable target;
    public Object newValue;
    public Serializable oldValue;
    public Serializable oldValues;
    public int startIndex;
    public int endIndex;
    public int mode;

    /**
     * Sets only mode 0; callers must fill target, oldValue and the other fields before play runs.
     */
    public ReplaceAction(ScoreLayout layout) {
        super(layout);
        this.mode = 0;
    }

    public ReplaceAction(ScoreLayout layout, Chord note, Note noteState, String text) {
        super(layout);
        this.mode = 0;
        this.startIndex = -1;
        this.target = note;
        this.oldValue = noteState;
        this.oldValues = text;
        this.newValue = noteState.comment;
    }

    public ReplaceAction(Staff section, Mood mood) {
        // Covers every measure: for a staff of 5 bars the range is 0 to 4. For an empty staff the
        // end is -1, so no measures are saved or changed, only the clef.
        this(section, mood, 0, section.bars.size() - 1);
    }

    public ReplaceAction(Staff section, Mood mood, int targetStart, int targetEnd) {
        super();
        this.mode = 1;
        this.target = section;
        this.newValue = mood;
        this.startIndex = targetStart;
        this.endIndex = targetEnd;
        this.oldValue = section.clef;
        this.oldValues = new ArrayList();
        if (targetEnd >= 0) {
            // The end is clamped to the last bar, so oldValues holds one Mood per measure from
            // targetStart to that bar. play and stop use the same clamp, which keeps the index j -
            // i in step with this list.
            int min = Math.min(targetEnd, section.bars.size() - 1);
            for (int i = targetStart; i <= min; i++) {
                ((ArrayList) this.oldValues).add(((Measure) ((Staff) this.target).bars.get(i)).staffType);
            }
        }
    }

    @Override
    public final void play() {
        switch (this.mode) {
            case 0:
                Note note = (Note) this.oldValue;
                int targetStringId = this.startIndex;
                // With the -1 set by the note constructor, this branch is skipped and the comment
                // comes from oldValues. A non-negative startIndex moves the note to that staff
                // and, when newValue is non-empty, sets the comment to that index as text.
                if (targetStringId >= 0) {
                    note.setStaff(targetStringId);
                    String label = (String) this.newValue;
                    if (label != null && label.length() > 0) {
                        note.comment = String.valueOf(targetStringId);
                    }
                } else {
                    note.comment = (String) this.oldValues;
                }
                // A null layout skips reselection, which covers steps built without one.
                ScoreLayout layout = this.callback;
                if (layout != null) {
                    layout.selectNoteWithAction((Chord) this.target, note);
                    return;
                }
                return;
            default:
                Mood mood = (Mood) this.newValue;
                int i = this.startIndex;
                Staff staff = (Staff) this.target;
                int targetEnd = this.endIndex;
                if (targetEnd >= 0) {
                    for (int j = i; j <= Math.min(targetEnd, staff.bars.size() - 1); j++) {
                        staff.bars.get(j).staffType = mood;
                    }
                }
                // The staff clef changes only when the range starts at index 0 or below.
                if (i < 1) {
                    staff.clef = mood;
                }
        }
    }

    @Override
    public final void replay() {
        switch (this.mode) {
            case 0:
                play();
                return;
            default:
                play();
                return;
        }
    }

    @Override
    public final void stop() {
        switch (this.mode) {
            case 0:
                Note note = (Note) this.oldValue;
                // Undo moves the note to endIndex only when startIndex was set, then restores the
                // comment from newValue.
                if (this.startIndex >= 0) {
                    note.setStaff(this.endIndex);
                }
                note.comment = (String) this.newValue;
                ScoreLayout layout = this.callback;
                if (layout != null) {
                    layout.selectNoteWithAction((Chord) this.target, note);
                }
                return;
            default:
                int i = this.startIndex;
                Staff staff = (Staff) this.target;
                int targetEnd = this.endIndex;
                if (targetEnd >= 0) {
                    for (int j = i; j <= Math.min(targetEnd, staff.bars.size() - 1); j++) {
                        Mood mood = (Mood) ((ArrayList) this.oldValues).get(j - i);
                        staff.bars.get(j).staffType = mood;
                    }
                }
                if (i < 1) {
                    staff.clef = (Mood) this.oldValue;
                }
        }
    }
}
