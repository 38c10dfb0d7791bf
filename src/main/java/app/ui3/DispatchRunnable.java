/*
 * Runs one deferred call selected by type: 0 plays a SongPlayer64, and any other type opens a
 * TrackListView MIDI clip editor with arg1 and arg2.
 */
package app.ui3;

import app.score.TrackListView;

import com.sc.scorecreator.render.helper.SongPlayer64;

/** Deferred call on a player or a track list view, selected by type. */
public final class DispatchRunnable implements Runnable {
    public final Object player;
    public final int arg1;
    public final int arg2;
    public final int type;
    public DispatchRunnable(Object player, int arg1, int arg2, int type) {
        this.player = player;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.type = type;
    }
    @Override public final void run() {
        switch (type) {
            case 0: {
                SongPlayer64 target = (SongPlayer64) player;
                // Skips playback when the player is stopped or arg1 no longer matches playbackId,
                // so a call queued for an earlier playback is dropped.
                if (!target.stopped && arg1 == target.playbackId) target.play(arg2, 120, 0);
                break;
            }
            default:
                ((TrackListView) player).openMidiClipEditor(arg1, arg2);
        }
    }
}
