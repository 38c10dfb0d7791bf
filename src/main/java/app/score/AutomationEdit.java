package app.score;

import java.util.ArrayList;

import app.edit.undo.ListConsumer;
import app.edit.undo.ListPopulator;
import app.model.Track;
import app.model.Track2;

/**
 * Applies an automation lane change to the lanes of one track: kind 0 an audio track, any other
 * kind a MIDI track.
 */
public final class AutomationEdit implements ListPopulator, ListConsumer {
    public final int trackIndex;
    public final TrackListUpdater change;
    public final int kind;

    public AutomationEdit(int trackIndex, TrackListUpdater change, int kind) {
        this.trackIndex = trackIndex;
        this.change = change;
        this.kind = kind;
    }

    @Override
    public void populate(ArrayList list) {
        if (trackIndex >= list.size()) {
            return;
        }
        if (kind == 0) {
            change.accept(((Track2) list.get(trackIndex)).sends);
        } else {
            change.accept(((Track) list.get(trackIndex)).effects);
        }
    }
}
