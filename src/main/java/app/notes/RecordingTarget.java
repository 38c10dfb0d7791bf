package app.notes;

import app.model.Duration;
import app.model.Mood;

/**
 * Where a recording goes: the time signature and clef of the staff at the measure the recording
 * starts from.
 */
public final class RecordingTarget {
    public Duration timeSignature;
    public Mood clef;
}
