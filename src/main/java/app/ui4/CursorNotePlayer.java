/*
 * Pauses the current song's player. Only when asked to play, and only if the player was running
 * just before, it restarts the track whose index is the activity's mutedTrack and sounds that
 * track's active notes again. The index must fit both trackSlots and the song's midiTracks, and
 * its slot must not be negative; that slot is then used as the channel.
 */
package app.ui4;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.SongPlayer64;

import app.model.Instrument;
import app.model.Track;

/**
 * Pauses the song player and, when requested, sounds again the active notes
 * of the track selected by {@code mutedTrack}.
 */
public final class CursorNotePlayer {

    public final SongEditingActivity activity;

    public CursorNotePlayer(SongEditingActivity activity) {
        this.activity = activity;
    }

    public void playCursorNote(boolean play) {
        SongEditingActivity activity = this.activity;
        SongPlayer64 player = activity.currentSong.player;
        if (player != null) {
            // Read before pausePlayer, since after the pause the flags no longer show whether
            // playback was running.
            boolean wasPlaying = !player.paused && !player.stopped;
            activity.pausePlayer();
            if (play) {
                int mutedTrack = activity.mutedTrack;
                if (wasPlaying && mutedTrack >= 0 && mutedTrack < player.trackSlots.length
                        && mutedTrack < player.song.midiTracks.size() && player.trackSlots[mutedTrack] >= 0) {
                    player.resetTrack();
                    int channel = player.trackSlots[mutedTrack];
                    Track track = (Track) player.song.midiTracks.get(mutedTrack);
                    boolean drums = track.instrument == Instrument.DRUM;
                    try {
                        player.startTrack(channel, track);
                        // When activeNotes has no row for this track, an empty array is iterated,
                        // so nothing sounds; negative entries are skipped.
                        for (int note : mutedTrack < player.activeNotes.length ? player.activeNotes[mutedTrack] : new int[0]) {
                            if (note >= 0) {
                                player.sendNote(note, 120, 0);
                            }
                        }
                        if (drums) {
                            player.playDrumHit(mutedTrack);
                        }
                    } catch (Exception e) {
                        // A failure while restarting is only printed, and the player stays paused
                        // either way.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
