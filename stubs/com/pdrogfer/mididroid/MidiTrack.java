// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): one track chunk, events kept sorted by tick.
package com.pdrogfer.mididroid;

import com.pdrogfer.mididroid.event.ChannelEvent;
import com.pdrogfer.mididroid.event.MidiEvent;
import com.pdrogfer.mididroid.event.NoteOn;
import com.pdrogfer.mididroid.event.SystemExclusiveEvent;
import com.pdrogfer.mididroid.event.meta.EndOfTrack;
import com.pdrogfer.mididroid.event.meta.MetaEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

public class MidiTrack {
    private final TreeSet<MidiEvent> events = new TreeSet<>();
    private long endOfTrackDelta;

    public MidiTrack() {
    }

    public MidiTrack(byte[] data) throws IOException {
        int[] pos = {0};
        long tick = 0;
        int runningStatus = -1;
        while (pos[0] < data.length) {
            long delta = readVariable(data, pos);
            tick += delta;
            int status = data[pos[0]] & 0xFF;
            if (status < 0x80) {
                if (runningStatus < 0) throw new IOException("Running status without status byte");
                status = runningStatus;
            } else {
                pos[0]++;
            }
            if (status == 0xFF) {
                int metaType = data[pos[0]++] & 0xFF;
                int length = (int) readVariable(data, pos);
                byte[] body = new byte[length];
                System.arraycopy(data, pos[0], body, 0, length);
                pos[0] += length;
                MetaEvent meta = MetaEvent.create(tick, delta, metaType, body);
                if (meta instanceof EndOfTrack) {
                    endOfTrackDelta = delta;
                    break;
                }
                events.add(meta);
            } else if (status == 0xF0 || status == 0xF7) {
                int length = (int) readVariable(data, pos);
                byte[] body = new byte[length];
                System.arraycopy(data, pos[0], body, 0, length);
                pos[0] += length;
                events.add(new SystemExclusiveEvent(status, tick, delta, body));
            } else {
                runningStatus = status;
                int type = status >> 4;
                int value1 = data[pos[0]++] & 0xFF;
                int value2 = 0;
                if (type != 0xC && type != 0xD) value2 = data[pos[0]++] & 0xFF;
                events.add(ChannelEvent.create(tick, delta, type, status & 0x0F, value1, value2));
            }
        }
    }

    static long readVariable(byte[] data, int[] pos) {
        long value = 0;
        int b;
        do {
            b = data[pos[0]++] & 0xFF;
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0 && pos[0] < data.length);
        return value;
    }

    static void writeVariable(ByteArrayOutputStream out, long value) {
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

    public TreeSet<MidiEvent> getEvents() { return events; }
    public int getEventCount() { return events.size(); }

    public long getLengthInTicks() {
        return events.isEmpty() ? 0 : events.last().getTick() + endOfTrackDelta;
    }

    public void insertEvent(MidiEvent event) {
        if (event == null) return;
        MidiEvent previous = events.floor(event);
        event.setDelta(previous == null ? event.getTick() : event.getTick() - previous.getTick());
        events.add(event);
        MidiEvent next = events.higher(event);
        if (next != null) next.setDelta(next.getTick() - event.getTick());
    }

    public void insertNote(int channel, int pitch, int velocity, long tick, long duration) {
        insertEvent(new NoteOn(tick, channel, pitch, velocity));
        insertEvent(new NoteOn(tick + duration, channel, pitch, 0));
    }

    public boolean removeEvent(MidiEvent event) {
        // Unlike the library, this stub does not reset the following event's delta after a
        // removal; writeTo derives deltas from ticks, so only getDelta() values go stale.
        return events.remove(event);
    }

    void writeTo(ByteArrayOutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long lastTick = 0;
        for (Iterator<MidiEvent> it = events.iterator(); it.hasNext(); ) {
            MidiEvent e = it.next();
            writeVariable(body, e.getTick() - lastTick);
            lastTick = e.getTick();
            // This stub writes every status byte in full, while the library leaves out a repeated
            // channel status byte (running status), so its bytes for the same track can be
            // shorter, though both read back the same.
            body.write(e.getEventBytes());
        }
        writeVariable(body, endOfTrackDelta);
        body.write(new byte[]{(byte) 0xFF, 0x2F, 0});
        byte[] data = body.toByteArray();
        out.write(new byte[]{'M', 'T', 'r', 'k'});
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(data);
    }
}
