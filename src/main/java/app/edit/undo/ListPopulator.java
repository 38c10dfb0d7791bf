/*
 * Callback that edits a given list of Track2 objects in place.
 */
package app.edit.undo;

import app.model.Track2;

import java.util.ArrayList;

public interface ListPopulator {
    public void populate(ArrayList<Track2> list);
}
