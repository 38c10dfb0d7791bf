/*
 * A plain mutable holder for a selection's count, start tick, notes and beat index.
 */
package app.score;

import java.util.ArrayList;

public final class SelectionSnapshot {
    public int count;
    public long startTick;
    public ArrayList notes;
    public int beatIndex;
}
