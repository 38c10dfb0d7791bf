// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): meta events that carry text.
package com.pdrogfer.mididroid.event.meta;

import java.nio.charset.StandardCharsets;

public abstract class TextualMetaEvent extends MetaEvent {
    protected String mText;

    protected TextualMetaEvent(long tick, long delta, int type, String text) {
        super(tick, delta, type);
        // A null text becomes an empty string here, while the library's class fails on null.
        mText = text == null ? "" : text;
    }

    public String getText() { return mText; }
    public void setText(String text) { mText = text; }

    @Override
    protected byte[] getData() { return mText.getBytes(StandardCharsets.ISO_8859_1); }

    @Override
    public String toString() { return mText; }
}
