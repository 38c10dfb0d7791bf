/*
 * Adds delta to the gain of one clip in one track, clamped to -24..12; gain 10 with delta +5
 * becomes 12.
 */
package app.score;

import java.util.ArrayList;

import app.edit.undo.ListPopulator;
import app.model.AudioClip;
import app.model.Track2;

public final class NoteTransposeAction implements ListPopulator {
    public final int trackIndex;
    public final int noteIndex;
    public final int delta;

    public NoteTransposeAction(int trackIndex, int noteIndex, int delta) {
        this.trackIndex = trackIndex;
        this.noteIndex = noteIndex;
        this.delta = delta;
    }

    @Override // app.edit.undo.ListPopulator
    public final void populate(ArrayList arrayList) {
        // Both indexes must be valid for the list passed in.
        AudioClip audioClip = (AudioClip) ((Track2) arrayList.get(this.trackIndex)).clips.get(this.noteIndex);
        audioClip.gain = Math.max(-24, Math.min(12, audioClip.gain + this.delta));
    }
}
