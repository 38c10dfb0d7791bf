/*
 * Undoable step that sets the octave and expression values of a staff, and of its linked neighbour
 * staff when there is one, then clears the score's player. Only the given staff's original values
 * are saved, and stop writes them to every staff in the list.
 */
package app.editing;

import app.action.AbstractStep;
import app.model.Score;
import app.model.Staff;

import java.util.ArrayList;

public final class ElementOffsetEdit extends AbstractStep {
    public final Score score;
    public final ArrayList elements = new ArrayList();
    public final int originalOctave;
    public final int originalExpression;
    public final int newOctave;
    public final int newExpression;

    public ElementOffsetEdit(Score score, Staff element, int newOctave, int newExpression) {
        this.score = score;
        this.originalOctave = element.octave;
        this.originalExpression = element.expression;
        this.newOctave = newOctave;
        this.newExpression = newExpression;
        this.elements.add(element);
        int clipIdx = score.tracks.indexOf(element);
        // A staff that is not in score.tracks is edited alone.
        if (clipIdx == -1) {
            return;
        }
        // Also update the adjacent linked staff when it shares the same instrument.
        Staff linkedClip = null;
        // The neighbour is the next track when this staff is not accented and the next one is, or
        // the previous track when this staff is accented; it joins only if it holds the very same
        // Instrument object.
        if (!element.accented && clipIdx + 1 < score.tracks.size() && score.tracks.get(clipIdx + 1).accented) {
            linkedClip = score.tracks.get(clipIdx + 1);
        } else if (element.accented && clipIdx > 0) {
            linkedClip = score.tracks.get(clipIdx - 1);
        }
        if (linkedClip != null && linkedClip.instrument == element.instrument) {
            this.elements.add(linkedClip);
        }
    }

    @Override
    public final void play() {
        this.setOffsets(this.newOctave, this.newExpression);
    }

    @Override
    public final void replay() {
        this.play();
    }

    @Override
    public final void stop() {
        this.setOffsets(this.originalOctave, this.originalExpression);
    }

    public final void setOffsets(int octave, int expression) {
        for (Staff element : (ArrayList<Staff>) this.elements) {
            element.octave = octave;
            element.expression = expression;
        }
        this.score.player = null;
    }
}
