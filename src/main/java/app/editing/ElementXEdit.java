/*
 * Undoable step that sets the transposition of a staff and its linked neighbour, the way
 * ElementOffsetEdit handles octave and expression, and clears the score's player after each
 * change. Only the given staff's original transposition is saved, and stop gives it to every staff
 * in the list.
 */
package app.editing;

import app.action.AbstractStep;
import app.model.Score;
import app.model.Staff;

import java.util.ArrayList;

public final class ElementXEdit extends AbstractStep {
    public final Score score;
    public final ArrayList elements = new ArrayList();
    public final int originalX;
    public final int newX;

    public ElementXEdit(int newX, Staff element, Score score) {
        this.score = score;
        this.originalX = element.transposition;
        this.newX = newX;
        this.elements.add(element);
        int clipIdx = score.tracks.indexOf(element);
        if (clipIdx == -1) {
            return;
        }
        // Also update the adjacent linked staff when it shares the same instrument.
        Staff linkedClip = null;
        // The next track is linked only when this staff is not accented and the next one is. An
        // accented staff links to the previous track. In both cases the two must hold the same
        // Instrument object.
        if (!element.accented && clipIdx + 1 < score.tracks.size() && score.tracks.get((int)(clipIdx + 1)).accented) {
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
        for (Staff element : (ArrayList<Staff>) this.elements) {
            element.transposition = this.newX;
        }
        this.score.player = null;
    }

    @Override
    public final void replay() {
        this.play();
    }

    @Override
    public final void stop() {
        for (Staff element : (ArrayList<Staff>) this.elements) {
            element.transposition = this.originalX;
        }
        this.score.player = null;
    }
}
