// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): meta events (0xFF type length data).
package com.pdrogfer.mididroid.event.meta;

import com.pdrogfer.mididroid.event.MidiEvent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public abstract class MetaEvent extends MidiEvent {
    public static final int TEXT_EVENT = 0x01;
    public static final int TRACK_NAME = 0x03;
    public static final int LYRICS = 0x05;
    public static final int END_OF_TRACK = 0x2F;
    public static final int TEMPO = 0x51;
    public static final int TIME_SIGNATURE = 0x58;
    public static final int KEY_SIGNATURE = 0x59;

    protected int mType;

    protected MetaEvent(long tick, long delta, int type) {
        super(tick, delta);
        mType = type;
    }

    public int getType() { return mType; }

    protected abstract byte[] getData();

    @Override
    public byte[] getEventBytes() {
        byte[] data = getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(mType);
        writeLength(out, data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    public static void writeLength(ByteArrayOutputStream out, long value) {
        int buffer = (int) (value & 0x7F);
        while ((value >>= 7) > 0) {
            buffer <<= 8;
            buffer |= 0x80 | (value & 0x7F);
        }
        while (true) {
            out.write(buffer & 0xFF);
            if ((buffer & 0x80) != 0) buffer >>= 8;
            else break;
        }
    }

    public static MetaEvent create(long tick, long delta, int type, byte[] data) {
        switch (type) {
            case TEXT_EVENT: return new Text(tick, delta, new String(data, StandardCharsets.ISO_8859_1));
            case TRACK_NAME: return new TrackName(tick, delta, new String(data, StandardCharsets.ISO_8859_1));
            case LYRICS: return new Lyrics(tick, delta, new String(data, StandardCharsets.ISO_8859_1));
            case END_OF_TRACK: return new EndOfTrack(tick, delta);
            case TEMPO:
                if (data.length >= 3)
                    return new Tempo(tick, delta, (data[0] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | (data[2] & 0xFF));
                break;
            case TIME_SIGNATURE:
                if (data.length >= 4)
                    return new TimeSignature(tick, delta, data[0] & 0xFF, 1 << (data[1] & 0xFF), data[2] & 0xFF, data[3] & 0xFF);
                break;
            case KEY_SIGNATURE:
                if (data.length >= 2) return new KeySignature(tick, delta, data[0], data[1]);
                break;
        }
        return new GenericMetaEvent(tick, delta, type, data);
    }
}
