/*
 * Undoable replacement of the accompaniment's section map. The constructor copies the current
 * sections before anything changes, play installs the new map, and stop puts the copy back.
 */
package app.edit.undo;

import app.model.Score;
import app.model.SongSettings;
import app.ui3.ScoreLayout;

import java.util.TreeMap;

public final class MapSwapEdit extends BaseEdit {
    public final TreeMap liveMap;
    public final TreeMap savedMap;

    public MapSwapEdit(ScoreLayout callback, Score song, TreeMap newMap) {
        super(callback, song);

        SongSettings accomp = song.accompaniment;
        if (accomp != null) {
            liveMap = accomp.copySections();
        }
        else {
            // Without accompaniment there is nothing to copy, so an empty map keeps the field
            // non-null; play and stop do nothing while accompaniment is null.
            liveMap = new TreeMap();
        }

        savedMap = newMap;
    }

    @Override
    public final void play() {
        SongSettings accomp = song.accompaniment;
        if (accomp != null) {
            accomp.setSections(savedMap);
        }
    }

    @Override
    public final void stop() {
        SongSettings accomp = song.accompaniment;
        if (accomp != null) {
            accomp.setSections(liveMap);
        }
    }
}
