// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): Text meta event.
package com.pdrogfer.mididroid.event.meta;

public class Text extends TextualMetaEvent {
    public Text(long tick, long delta, String text) {
        super(tick, delta, TEXT_EVENT, text);
    }

}
