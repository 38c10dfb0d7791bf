/*
 * Removes every staff whose tied flag is set, clears accompaniment and runs callback. stop puts
 * the staffs back at their old indices and restores their altTracks membership and the saved
 * accompaniment. callback must be non-null, since both methods call it directly.
 */
package app.edit.undo;

import app.model.Score;
import app.model.Staff;
import app.model.SongSettings;

import app.ui3.ScoreLayout;

import java.util.ArrayList;

public final class ItemRemovalAction extends BaseEdit {
    public final Runnable callback;
    public ArrayList removedItems;
    public ArrayList removedIndices;
    public ArrayList removedSelected;
    public SongSettings savedSelection;

    public ItemRemovalAction(ScoreLayout layout, Score song, Runnable callback) {
        super(layout, song);
        this.callback = callback;
    }

    @Override
    public void play() {
        this.removedItems = new ArrayList();
        this.removedIndices = new ArrayList();
        this.removedSelected = new ArrayList();
        // Indices are recorded in ascending order, which stop relies on.
        int i = 0;
        while (i < this.song.tracks.size()) {
            Staff track = this.song.tracks.get(i);
            if (track.tied) {
                this.removedItems.add(track);
                this.removedIndices.add(Integer.valueOf(i));
                if (this.song.altTracks.contains(track)) {
                    this.removedSelected.add(track);
                }
            }
            i++;
        }
        this.savedSelection = this.song.accompaniment;
        this.song.tracks.removeAll(this.removedItems);
        this.song.altTracks.removeAll(this.removedItems);
        this.song.accompaniment = null;
        this.callback.run();
        ScoreLayout scoreLayout = this.layout;
        if (scoreLayout != null) {
            scoreLayout.rebuildLayout();
        }
    }

    @Override
    public void stop() {
        for (int i = 0; i < this.removedItems.size(); i++) {
            // Reinserting in ascending order rebuilds the old order: with tracks at 1 and 3
            // removed from five, inserting at 1 and then at 3 restores all five in place.
            this.song.tracks.add(Math.min(((Integer) this.removedIndices.get(i)).intValue(), this.song.tracks.size()), (Staff) this.removedItems.get(i));
        }
        // altTracks is rebuilt in track order from its current members plus the removed ones that
        // were selected.
        ArrayList copy = new ArrayList();
        ArrayList tracks = this.song.tracks;
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            Staff track = (Staff) tracks.get(i);
            if (this.song.altTracks.contains(track) || this.removedSelected.contains(track)) {
                copy.add(track);
            }
        }
        this.song.altTracks.clear();
        this.song.altTracks.addAll(copy);
        this.song.accompaniment = this.savedSelection;
        this.callback.run();
        ScoreLayout scoreLayout = this.layout;
        if (scoreLayout != null) {
            scoreLayout.rebuildLayout();
        }
    }
}
