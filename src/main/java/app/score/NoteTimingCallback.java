/*
 * Acts as a ListPopulator that writes the stored start, offset and length into one clip, picked by
 * trackIndex and noteIndex, of the given track list. Action 0 treats the list as Track2 audio
 * tracks; any other action treats it as Track MIDI tracks.
 */
package app.score;

import app.edit.undo.ListConsumer;
import app.edit.undo.ListPopulator;
import app.model.AudioClip;
import app.model.Clip;
import app.model.Track;
import app.model.Track2;
import java.util.ArrayList;

/** Sets the start, offset and length of an audio clip (action 0) or of a MIDI track clip. */
public final class NoteTimingCallback implements ListPopulator, ListConsumer {
    public final int action;
    public final int trackIndex;
    public final int noteIndex;
    public final long startTime;
    public final long endTime;
    public final long stopTime;

    public NoteTimingCallback(int trackIndex, int noteIndex, long startTime,
                              long endTime, long stopTime, int action) {
        this.action = action;
        this.trackIndex = trackIndex;
        this.noteIndex = noteIndex;
        this.startTime = startTime;
        this.endTime = endTime;
        this.stopTime = stopTime;
    }

    @Override
    public final void populate(ArrayList list) {
        switch (action) {
            case 0:
                // The audio branch indexes without a range check, so a bad index throws, while the
                // MIDI branch below skips out-of-range indices silently.
                AudioClip clip = (AudioClip) ((Track2) list.get(trackIndex)).clips.get(noteIndex);
                clip.setStart(startTime);
                // endTime is passed as the offset and stopTime as the length, in that order, in
                // both branches.
                clip.setOffset(endTime);
                clip.setLength(stopTime);
                break;
            default:
                if (trackIndex < list.size() && noteIndex < ((Track) list.get(trackIndex)).clips.size()) {
                    Clip clip2 = (Clip) ((Track) list.get(trackIndex)).clips.get(noteIndex);
                    clip2.setStart(startTime);
                    clip2.setOffset(endTime);
                    clip2.setLength(stopTime);
                }
                break;
        }
    }
}
