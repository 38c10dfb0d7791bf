package app.recording;

import app.model.Duration;
import app.model.KeySignature;
import app.model.Mood;

/**
 * The settings a recording or import is notated with: time signature, key, clef and tempo of the
 * new score, the shortest length in ticks kept as a note, and whether a piano part is split into
 * two staves.
 */
public final class RecordingArgs {
    public Duration timeSignature;
    public KeySignature key;
    public Mood clef;
    public short tempo;
    public int minTicks;
    public boolean splitStaves;
}
