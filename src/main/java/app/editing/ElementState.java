/*
 * Snapshot of a chord's play offset (x), its play length (y) and its note velocities in note
 * order, as ElementLayoutEdit reads and writes them; the values are stored unclamped.
 */
package app.editing;

import app.model.Chord;
import app.model.Note;

public final class ElementState {
    public int x;
    public int y;
    public int[] values;

    public static ElementState capture(Chord element) {
        ElementState state = new ElementState();
        state.x = element.playOffset;
        state.y = element.playLength;
        state.values = new int[element.notes.size()];
        for (int i = 0; i < state.values.length; ++i) {
            state.values[i] = ((Note) element.notes.get(i)).velocity;
        }
        return state;
    }
}
