/*
 * Orders notes by ascending pitch, or in NEUTRAL mode by the DrumMap line that each pitch maps to.
 */
package app.ui3;

import app.model.Note;
import app.model.DrumMap;
import app.model.Mood;

import java.util.Comparator;

/**
 * For sorting note events.
 */
public final class EventComparator implements Comparator<Note> {
    public final Mood mode;

    public EventComparator(Mood mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Note a, Note b) {
        int pitchA = a.pitch;
        int pitchB = b.pitch;
        if (mode == Mood.NEUTRAL) {
            pitchA = DrumMap.lineOf(pitchA);
            pitchB = DrumMap.lineOf(pitchB);
        }
        // A negative result sorts a first; for example, pitches 60 and 64 give -4. In NEUTRAL
        // mode, two pitches on the same line compare as equal.
        return pitchA - pitchB;
    }
}
