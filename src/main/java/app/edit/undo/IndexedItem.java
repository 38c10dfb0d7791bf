/*
 * Holds a chord symbol together with an int index; both fields are final.
 */
package app.edit.undo;

import app.model.ChordSymbol;

public final class IndexedItem {
    public final int index;
    public final ChordSymbol item;

    public IndexedItem(int index, ChordSymbol item) {
        this.index = index;
        this.item = item;
    }
}
