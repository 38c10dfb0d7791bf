/*
 * Applies one track edit to a list of tracks, chosen by kind: 0 and 1 toggle an audio clip's fade
 * in and fade out, 2 toggles its mute, and 3 removes it. Kind 4 toggles a plain clip's mute, and
 * any other kind removes a plain clip. Kinds 0 to 3 cast to Track2 and AudioClip and expect both
 * indices to be valid. Kind 4 and above cast to Track and Clip and skip the edit when either index
 * is out of range.
 */
package app.score;

import java.util.ArrayList;

import app.edit.undo.ListConsumer;
import app.edit.undo.ListPopulator;
import app.model.AudioClip;
import app.model.Clip;
import app.model.Track;
import app.model.Track2;

public final class TrackActionCallback implements ListPopulator, ListConsumer {
    public final int kind;
    public final int trackIndex;
    public final int itemIndex;

    public TrackActionCallback(int trackIndex, int itemIndex, int kind) {
        this.kind = kind;
        this.trackIndex = trackIndex;
        this.itemIndex = itemIndex;
    }

    @Override
    public final void populate(ArrayList tracks) {
        AudioClip clip;
        switch (this.kind) {
            case 0: {
                clip = (AudioClip) ((Track2) tracks.get(this.trackIndex)).clips.get(this.itemIndex);
                // A fade that is set is cleared. Otherwise it becomes durationSeconds × 500,
                // capped at 2000: a 3 s clip gets 1500 and a 6 s clip gets 2000.
                clip.setFadeIn(clip.fadeIn > 0 ? 0 : (int)Math.min(2000.0, clip.durationSeconds() * 500.0));
                break;
            }
            case 1: {
                clip = (AudioClip) ((Track2) tracks.get(this.trackIndex)).clips.get(this.itemIndex);
                clip.setFadeOut(clip.fadeOut > 0 ? 0 : (int)Math.min(2000.0, clip.durationSeconds() * 500.0));
                break;
            }
            case 3: {
                ((Track2) tracks.get(this.trackIndex)).clips.remove(this.itemIndex);
                break;
            }
            case 2: {
                clip = (AudioClip) ((Track2) tracks.get(this.trackIndex)).clips.get(this.itemIndex);
                clip.muted = !clip.muted;
                break;
            }
            case 4: {
                // The range check makes a stale index a no-op instead of an exception.
                if (this.trackIndex >= tracks.size() || this.itemIndex >= ((Track) tracks.get(this.trackIndex)).clips.size()) break;
                Clip trackClip = (Clip) ((Track) tracks.get(this.trackIndex)).clips.get(this.itemIndex);
                trackClip.muted = !trackClip.muted;
                break;
            }
            default: {
                if (this.trackIndex >= tracks.size() || this.itemIndex >= ((Track) tracks.get(this.trackIndex)).clips.size()) break;
                Track track = (Track) tracks.get(this.trackIndex);
                track.clips.remove(this.itemIndex);
            }
        }
    }
}
