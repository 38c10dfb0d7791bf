// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): channel voice messages.
package com.pdrogfer.mididroid.event;

/**
 * Same-tick events keep creation order here, through MidiEvent.compareTo; the library's
 * ChannelEvent compares them by type, values and channel, so two identical events are equal and a
 * track's TreeSet keeps only one.
 */
public class ChannelEvent extends MidiEvent {
    public static final int NOTE_OFF = 0x8;
    public static final int NOTE_ON = 0x9;
    public static final int NOTE_AFTERTOUCH = 0xA;
    public static final int CONTROLLER = 0xB;
    public static final int PROGRAM_CHANGE = 0xC;
    public static final int CHANNEL_AFTERTOUCH = 0xD;
    public static final int PITCH_BEND = 0xE;

    protected int mType;
    protected int mChannel;
    protected int mValue1;
    protected int mValue2;

    protected ChannelEvent(long tick, long delta, int type, int channel, int param1, int param2) {
        super(tick, delta);
        mType = type & 0x0F;
        mChannel = channel & 0x0F;
        mValue1 = param1 & 0xFF;
        mValue2 = param2 & 0xFF;
    }

    public static ChannelEvent create(long tick, long delta, int type, int channel, int value1, int value2) {
        switch (type) {
            case NOTE_OFF: return new NoteOff(tick, delta, channel, value1, value2);
            case NOTE_ON: return new NoteOn(tick, delta, channel, value1, value2);
            case NOTE_AFTERTOUCH: return new NoteAftertouch(tick, delta, channel, value1, value2);
            case CONTROLLER: return new Controller(tick, delta, channel, value1, value2);
            case PROGRAM_CHANGE: return new ProgramChange(tick, delta, channel, value1);
            case CHANNEL_AFTERTOUCH: return new ChannelAftertouch(tick, delta, channel, value1);
            case PITCH_BEND: return new PitchBend(tick, delta, channel, value1, value2);
            default: return new ChannelEvent(tick, delta, type, channel, value1, value2);
        }
    }

    public int getType() { return mType; }
    public int getChannel() { return mChannel; }
    public void setChannel(int channel) { mChannel = channel & 0x0F; }

    @Override
    public byte[] getEventBytes() {
        int status = (mType << 4) | mChannel;
        if (mType == PROGRAM_CHANGE || mType == CHANNEL_AFTERTOUCH) return new byte[]{(byte) status, (byte) mValue1};
        return new byte[]{(byte) status, (byte) mValue1, (byte) mValue2};
    }
}
