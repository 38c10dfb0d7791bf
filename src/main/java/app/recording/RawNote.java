package app.recording;

/**
 * Settings for turning played or imported notes into a score (ScoreBuilder2): the shortest note
 * length in quarter notes (0.5 is an eighth) and the index of the split key in
 * ScoreBuilder2.scalePitches, -1 for no split.
 */
public final class RawNote {
    public float noteLength = 0.125f;
    public int splitKeyIndex = -1;
}
