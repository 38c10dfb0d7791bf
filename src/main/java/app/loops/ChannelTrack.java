/*
 * Pairs a clip with the MIDI channel and one-based program it collects.
 */
package app.loops;

import app.model.Clip;

public final class ChannelTrack {
    public Clip track;
    public int channel;
    public int program;
}
