/*
 * Appends the captured list's items to the target passed to populate. Index 0 adds the same
 * objects, while any other index adds a new Track constructed from each captured item, in source
 * order.
 */
package app.ui4;

import com.sc.scorecreator.SongEditingActivity;

import app.edit.undo.ListConsumer;
import app.model.Track;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Fills a list with the captured items, or with copies of the captured tracks.
 */
public final class ListCopier implements ListConsumer {

    public final int index;
    public final ArrayList list;

    public ListCopier(ArrayList list, int index) {
        this.index = index;
        this.list = list;
    }

    @Override
    public final void populate(ArrayList target) {
        int i = this.index;
        ArrayList source = this.list;
        switch (i) {
            case 0:
                float[] beatLengths = SongEditingActivity.beatLengths;
                // The target then shares the item objects with the captured list.
                target.addAll(source);
                return;
            case 1:
                Iterator it = source.iterator();
                while (it.hasNext()) {
                    // Each item must be a Track; otherwise the cast throws partway, and the items
                    // added before it remain.
                    target.add(new Track((Track) it.next()));
                }
                return;
            default:
                Iterator defaultIt = source.iterator();
                while (defaultIt.hasNext()) {
                    target.add(new Track((Track) defaultIt.next()));
                }
                return;
        }
    }
}
