package app.ui3;

/**
 * The sounding part of a ChordOption: MIDI pitch and channel, and the length in beats.
 */
public final class ChordEvent {
    public int pitch;
    public int channel;
    public float duration;
}
