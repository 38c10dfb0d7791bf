// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): Lyrics meta event.
package com.pdrogfer.mididroid.event.meta;

public class Lyrics extends TextualMetaEvent {
    public Lyrics(long tick, long delta, String text) {
        super(tick, delta, LYRICS, text);
    }

    public String getLyric() { return mText; }
}
