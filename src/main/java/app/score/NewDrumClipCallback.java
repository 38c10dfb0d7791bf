package app.score;

import java.util.ArrayList;

import app.edit.undo.ListConsumer;
import app.model.Clip;
import app.model.Track;

/**
 * Adds a drum clip made in the drum grid: once the grid reports its notes, the new clip is filled
 * with them and added to the track as one edit, and then selected.
 */
public final class NewDrumClipCallback implements OnResultListener, ListConsumer {
    public final TrackListView panel;
    public final int trackIndex;
    public final Clip clip;
    public SelectionSnapshot result;

    public NewDrumClipCallback(TrackListView panel, int trackIndex, Clip clip) {
        this.panel = panel;
        this.trackIndex = trackIndex;
        this.clip = clip;
    }

    @Override
    public void onResult(SelectionSnapshot result) {
        this.result = result;
        panel.applyMidiEdit(this);
        panel.selectMidiClipAt(trackIndex, clip.start);
    }

    @Override
    public void populate(ArrayList tracks) {
        if (trackIndex < tracks.size()) {
            Track track = (Track) tracks.get(trackIndex);
            Clip copy = new Clip(clip);
            DrumGridDialog.shiftBlockContents(track, copy, result);
            track.clips.add(copy);
            track.sortEvents();
        }
    }
}
