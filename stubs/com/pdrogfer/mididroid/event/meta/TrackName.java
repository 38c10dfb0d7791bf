// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): TrackName meta event.
package com.pdrogfer.mididroid.event.meta;

public class TrackName extends TextualMetaEvent {
    public TrackName(long tick, long delta, String text) {
        super(tick, delta, TRACK_NAME, text);
    }

    public String getTrackName() { return mText; }
}
