// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): reads and writes standard MIDI files
// (format 0/1, running status, meta and sysex events). Only the members the app calls.
package com.pdrogfer.mididroid;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MidiFile {
    public static final int DEFAULT_RESOLUTION = 480;

    private int type;
    private int resolution;
    private final ArrayList<MidiTrack> tracks = new ArrayList<>();

    public MidiFile() {
        this(DEFAULT_RESOLUTION);
    }

    public MidiFile(int resolution) {
        this(resolution, new ArrayList<MidiTrack>());
    }

    public MidiFile(int resolution, List<MidiTrack> tracks) {
        this.resolution = resolution >= 0 ? resolution : DEFAULT_RESOLUTION;
        // This stub copies the given tracks into its own list, unlike the library, which keeps the
        // caller's list itself, so later changes to that list don't reach this file.
        if (tracks != null) this.tracks.addAll(tracks);
        this.type = this.tracks.size() > 1 ? 1 : 0;
    }

    public MidiFile(File file) throws IOException {
        this(new FileInputStream(file));
    }

    public MidiFile(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(input));
        byte[] id = new byte[4];
        in.readFully(id);
        // A stream without the MThd header throws IOException in this stub, where the library
        // prints a message and gives an empty file.
        if (id[0] != 'M' || id[1] != 'T' || id[2] != 'h' || id[3] != 'd') throw new IOException("Not a MIDI file");
        int headerLength = in.readInt();
        type = in.readUnsignedShort();
        int trackCount = in.readUnsignedShort();
        resolution = in.readUnsignedShort();
        in.skipBytes(headerLength - 6);
        for (int i = 0; i < trackCount; i++) {
            in.readFully(id);
            int length = in.readInt();
            byte[] data = new byte[length];
            in.readFully(data);
            if (id[0] == 'M' && id[1] == 'T' && id[2] == 'r' && id[3] == 'k') tracks.add(new MidiTrack(data));
        }
        in.close();
    }

    public int getType() { return type; }
    public int getResolution() { return resolution; }
    public void setResolution(int resolution) { this.resolution = resolution; }
    public int getTrackCount() { return tracks.size(); }
    public ArrayList<MidiTrack> getTracks() { return tracks; }

    public void addTrack(MidiTrack track) {
        tracks.add(track);
        type = tracks.size() > 1 ? 1 : 0;
    }

    public long getLengthInTicks() {
        long length = 0;
        for (MidiTrack t : tracks) length = Math.max(length, t.getLengthInTicks());
        return length;
    }

    public void writeToFile(File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try { writeToOutputStream(out); } finally { out.close(); }
    }

    public void writeToOutputStream(OutputStream out) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6});
        writeShort(b, type);
        writeShort(b, tracks.size());
        writeShort(b, resolution);
        for (MidiTrack t : tracks) t.writeTo(b);
        out.write(b.toByteArray());
        out.flush();
    }

    static void writeShort(ByteArrayOutputStream b, int v) {
        b.write((v >> 8) & 0xFF);
        b.write(v & 0xFF);
    }
}
