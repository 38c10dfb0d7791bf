package app.editing;

/**
 * A harmony note AccidentalEdit may add: its staff step and its sounding (MIDI) pitch.
 */
public final class PitchCandidate {
    public final int step;
    public final int pitch;

    public PitchCandidate(int step, int pitch) {
        this.step = step;
        this.pitch = pitch;
    }
}
