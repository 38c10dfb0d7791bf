package app.ui3;

import app.model.ChordNote;
import app.model.DrumMap;
import app.model.Mood;

import java.util.Comparator;

/**
 * For sorting note events.
 */
public final class EventComparator implements Comparator<ChordNote> {
    public final Mood mode;

    public EventComparator(Mood mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(ChordNote a, ChordNote b) {
        int pitchA = a.pitch;
        int pitchB = b.pitch;
        if (mode == Mood.NEUTRAL) {
            pitchA = DrumMap.neutralPitch(pitchA);
            pitchB = DrumMap.neutralPitch(pitchB);
        }
        return pitchA - pitchB;
    }
}
