/*
 * Replaces every staff whose tied flag is set with items, appended at the end of the track list,
 * and sets accompaniment to a new SongSettings built from copiedSelection. stop removes items
 * again, reinserts the old staffs at their recorded indices, and restores altTracks membership and
 * the saved accompaniment. stop needs a prior play.
 */
package app.edit.undo;

import app.model.Score;
import app.model.Staff;
import app.model.SongSettings;

import app.ui3.ScoreLayout;

import java.util.ArrayList;

import app.ui4.EditorActionRunnable;

public final class SelectionSwapAction extends BaseEdit {
    public final ArrayList items;
    public final SongSettings copiedSelection;
    public final EditorActionRunnable onDone;
    public ArrayList addedItems;
    public ArrayList addedIndices;
    public ArrayList addedSelected;
    public SongSettings savedSelection;

    public SelectionSwapAction(ScoreLayout layout, Score song, ArrayList items, SongSettings copiedSelection, EditorActionRunnable onDone) {
        super(layout, song);
        // Held as new objects built from the arguments, not the caller's own instances.
        this.items = new ArrayList(items);
        this.copiedSelection = new SongSettings(copiedSelection);
        this.onDone = onDone;
    }

    @Override
    public void play() {
        this.addedItems = new ArrayList();
        this.addedIndices = new ArrayList();
        this.addedSelected = new ArrayList();
        int i = 0;
        while (i < this.song.tracks.size()) {
            Staff item = this.song.tracks.get(i);
            if (item.tied) {
                this.addedItems.add(item);
                this.addedIndices.add(Integer.valueOf(i));
                if (this.song.altTracks.contains(item)) {
                    this.addedSelected.add(item);
                }
            }
            i++;
        }
        this.savedSelection = this.song.accompaniment;
        this.song.tracks.removeAll(this.addedItems);
        // Removed staffs leave altTracks too; the new items are not added to it.
        this.song.altTracks.removeAll(this.addedItems);
        this.song.tracks.addAll(this.items);
        // A fresh SongSettings on every play, so the song never holds copiedSelection itself.
        this.song.accompaniment = new SongSettings(this.copiedSelection);
        if (this.onDone != null) {
            this.onDone.run();
        }
        ScoreLayout scoreLayout = this.layout;
        if (scoreLayout != null) {
            scoreLayout.rebuildLayout();
        }
    }

    @Override
    public void stop() {
        // Items are removed by identity, since play appended them rather than placing them at the
        // old positions.
        this.song.tracks.removeAll(this.items);
        this.song.altTracks.removeAll(this.items);
        for (int i = 0; i < this.addedItems.size(); i++) {
            // Ascending indices rebuild the old order, with Math.min guarding positions past the
            // end.
            this.song.tracks.add(Math.min(((Integer) this.addedIndices.get(i)).intValue(), this.song.tracks.size()), (Staff) this.addedItems.get(i));
        }
        ArrayList copy = new ArrayList();
        ArrayList tracks = this.song.tracks;
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            Staff item = (Staff) tracks.get(i);
            // Rebuilt in track order: current members plus old staffs that were selected before
            // play.
            if (this.song.altTracks.contains(item) || this.addedSelected.contains(item)) {
                copy.add(item);
            }
        }
        this.song.altTracks.clear();
        this.song.altTracks.addAll(copy);
        this.song.accompaniment = this.savedSelection;
        if (this.onDone != null) {
            this.onDone.run();
        }
        ScoreLayout scoreLayout = this.layout;
        if (scoreLayout != null) {
            scoreLayout.rebuildLayout();
        }
    }
}
