/*
 * Implements two undoable edits chosen by constructor. Kind 0 renames the score and updates a
 * TextView held in target. It reads the new name from beforeSelection on play and the old name
 * from afterMeasures on stop. Kind 1 replaces the score's track list. Its constructor copies the
 * current tracks into target, the current altTracks into beforeSelection, and the new staves into
 * afterMeasures. play installs the new tracks and rebuilds altTracks, and stop restores both saved
 * lists.
 */
package app.edit.undo;

import android.widget.TextView;

import music.Localization;
import app.model.Score;
import app.model.Staff;

import app.ui3.ScoreLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public final class TrackListAction extends BaseEdit {

    public final int kind;
    public Object target;
    public Serializable beforeSelection;
    public Serializable afterMeasures;

    /**
     * Kind 0 leaves target, beforeSelection and afterMeasures unset, so the caller must fill them
     * before play or stop.
     */
    public TrackListAction(ScoreLayout layout, Score song) {
        super(layout, song);
        this.kind = 0;
    }

    /**
     * The before-state is copied when the action is built, so it must be built before the track
     * list changes.
     */
    public TrackListAction(Score song, ArrayList visibleStaves) {
        super((ScoreLayout) null, song);
        this.kind = 1;
        ArrayList tracksBefore = new ArrayList();
        this.target = tracksBefore;
        tracksBefore.addAll(song.tracks);
        ArrayList selectionBefore = new ArrayList();
        this.beforeSelection = selectionBefore;
        // A null altTracks is saved as an empty selection.
        if (song.altTracks != null) {
            selectionBefore.addAll(song.altTracks);
        }

        ArrayList tracksAfter = new ArrayList();
        this.afterMeasures = tracksAfter;
        tracksAfter.addAll(visibleStaves);
    }

    @Override
    public final void play() {
        switch (this.kind) {
            case 0:
                String songName = (String) this.beforeSelection;
                this.song.name = songName;
                ((TextView) this.target).setText(songName);
                return;
            default:
                Score song = this.song;
                song.tracks.clear();
                ArrayList newTracks = (ArrayList) this.afterMeasures;
                song.tracks.addAll(newTracks);
                // altTracks is created if missing, so after play it is never null. stop relies on
                // that when it clears it.
                if (song.altTracks == null) {
                    song.altTracks = new ArrayList();
                } else {
                    song.altTracks.clear();
                }
                Iterator trackIter = song.tracks.iterator();

                while (trackIter.hasNext()) {
                    Staff staff = (Staff) trackIter.next();
                    boolean existed = ((ArrayList) this.target).contains(staff);
                    // Old staves keep their previous selection, new ones follow their visibility
                    if (existed && ((ArrayList) this.beforeSelection).contains(staff) || !existed && staff.visible) {
                        song.altTracks.add(staff);
                    }
                }

                // An empty selection falls back to all visible tracks, so at least those are
                // selected.
                if (song.altTracks.isEmpty()) {
                    song.altTracks.addAll(song.visibleTracks());
                }

                // Only play calls expandBarsIfNeeded. stop restores the saved lists directly.
                Localization.expandBarsIfNeeded(song);
                return;
        }
    }

    @Override
    public final void stop() {
        switch (this.kind) {
            case 0:
                String songName = (String) this.afterMeasures;
                this.song.name = songName;
                ((TextView) this.target).setText(songName);
                return;
            default:
                Score song = this.song;
                song.tracks.clear();
                // These are the track list and selection as they were when the action was built.
                song.tracks.addAll((ArrayList) this.target);
                song.altTracks.clear();
                song.altTracks.addAll((ArrayList) this.beforeSelection);
                if (song.altTracks.isEmpty()) {
                    song.altTracks.addAll(song.visibleTracks());
                }
                return;
        }
    }
}
