package app.loops;

import app.model.Clip;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.MidiMessage;
import app.model.ModelComparator;
import app.model.NoteEvent;

import midi.MidiFile;
import midi.MidiTrack;

import midievents.ChannelEvent;
import midievents.ChannelPressureEvent;
import midievents.ControlChangeEvent;
import midievents.MidiEvent;
import midievents.NoteOffEvent;
import midievents.NoteOnEvent;
import midievents.PitchBendEvent;
import midievents.PolyPressureEvent;
import midievents.ProgramChangeEvent;

import metaevents.EndOfTrackEvent;
import metaevents.KeySignatureEvent;
import metaevents.TempoEvent;
import metaevents.TimeSignatureEvent;

import util.ListUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * Tempo, time signature, key and tracks are shared by every addTrackEvents call. The first
 * occurrence in file order is kept, because the fields stay 0 or false until they are set.
 */
public final class MidiTrackParser {
    public int tempo, beatUnit, beatsPerBar;
    public boolean keyFound;
    public int keySharps;
    public boolean keyMinor;
    public final ArrayList tracks = new ArrayList<>();
    public final String title;

    /**
     * Both arrays are indexed by keySharps + 7. Seven flats gives index 0 ("C♭"), and no sharps
     * gives index 7 ("C" or "A").
     */
    public static final String MAJOR_KEYS[] = {"C♭", "G♭", "D♭", "A♭", "E♭", "B♭", "F", "C", "G", "D", "A", "E", "B", "F♯", "C♯"};
    public static final String MINOR_KEYS[] = {"A♭", "E♭", "B♭", "F", "C", "G", "D", "A", "E", "B", "F♯", "C♯", "G♯", "D♯", "A♯"};

    public MidiTrackParser(String title) {
        this.title = title;
    }

    /**
     * Never returns less than one multiple. For example, (1000, 480) gives 1440 and (0, 480) gives
     * 480. A non-positive multiple returns the value, raised to at least 1.
     */
    public static long roundUpToMultiple(final long value, final long multipler) {
        if (multipler <= 0)
            return Math.max(1, value);
        return Math.max(1, (value + multipler - 1) / multipler) * multipler;
    }

    /**
     * The program is used only when the channel's track is created. An existing track keeps its
     * own.
     */
    public static ChannelTrack findOrCreateTrack(ArrayList trackList, final int channel, final int program) {
        ChannelTrack track = null;
        for (Object obj : trackList) {
            ChannelTrack t = (ChannelTrack)obj;
            if (t.channel == channel) {
                track = t;
                break;
            }
        }
        if (track == null) {
            track = new ChannelTrack();
            track.track = new Clip();
            track.channel = channel;
            track.program = program;
            trackList.add(track);
        }
        return track;
    }

    /**
     * Returns null for a non-positive division, a read or runtime error, or a file without any
     * notes.
     */
    public static MidiTrackParser parse(InputStream source, String title) {
        MidiTrackParser parser = new MidiTrackParser(title);
        try {
            MidiFile file = new MidiFile(source);
            if (file.division <= 0 || file.tracks == null)
                return null;
            for (int a = 0; a < file.tracks.size(); a++)
                parser.addTrackEvents((MidiTrack)file.tracks.get(a), file.division);
        }
        catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
            return null;
        }
        return !parser.tracks.isEmpty() ? parser : null;
    }

    /**
     * Splits one input track by channel. Every channel starts at program 1 until a program change
     * arrives.
     */
    public final void addTrackEvents(MidiTrack inputTrack, final int division) {
        ArrayList trackList = new ArrayList();
        final int channelPrograms[] = new int[16];
        Arrays.fill(channelPrograms, 1);
        HashMap activeNotes = new HashMap<>();
        long lastTick = 0;
        String title = null;
        for (Object obj : inputTrack.events) {
            MidiEvent event = (MidiEvent)obj;
            long tick = event.tick;
            lastTick = Math.max(lastTick, tick);
            // ticks are rescaled to 480 per quarter note
            final int t = (int)Math.max(0, Math.round(tick * 480.0 / division));
            if (event instanceof TempoEvent) {
                if (tempo == 0)
                    tempo = Math.round(((TempoEvent)event).bpm);
            }
            else if (event instanceof TimeSignatureEvent) {
                if (beatsPerBar == 0) {
                    TimeSignatureEvent e = (TimeSignatureEvent)event;
                    beatsPerBar = e.numerator;
                    // A denominatorPower of 2 gives a beat unit of 4.
                    beatUnit = (int)Math.pow(2, e.denominatorPower);
                }
            }
            else if (event instanceof KeySignatureEvent) {
                if (!keyFound) {
                    keyFound = true;
                    KeySignatureEvent e = (KeySignatureEvent)event;
                    keySharps = e.sharps;
                    keyMinor = e.minor == 1;
                }
            }
            else if (event instanceof EndOfTrackEvent) {
                String text = ((EndOfTrackEvent)event).text;
                if (title == null && text != null && text.trim().length() > 0)
                    title = text.trim();
            }
            else if (event instanceof NoteOnEvent && ((NoteOnEvent)event).data2 > 0) {
                NoteOnEvent e = (NoteOnEvent)event;
                final int channel = e.status & 0x0F;
                ChannelTrack track = findOrCreateTrack(trackList, channel, channelPrograms[channel]);
                // The duration is 1 until a matching note off arrives or the track ends.
                NoteEvent nt = new NoteEvent(t, 1, e.data1 & 0x7F, e.data2);
                nt.channel = channel;
                track.track.events.add(nt);
                ((ArrayDeque)activeNotes.computeIfAbsent(channel * 128 + nt.pitch, new DequeFactory())).add(nt);
            }
            else if (event instanceof NoteOnEvent || event instanceof NoteOffEvent) {
                // note on with zero velocity or note off closes the oldest open note of that pitch
                ChannelEvent e = (ChannelEvent)event;
                boolean off = event instanceof NoteOnEvent && ((NoteOnEvent)event).data2 <= 0 ||
                                  event instanceof NoteOffEvent;
                int pitch = event instanceof NoteOnEvent ? ((NoteOnEvent)event).data1 :
                        ((NoteOffEvent)event).data1;
                ArrayDeque queue = (ArrayDeque)activeNotes.get((e.status & 0x0F) * 128 +
                        (pitch & 0x7F));
                // A note off without an open note is ignored. FIFO order closes overlapping notes
                // of the same pitch in the order they started.
                NoteEvent note = off && queue != null ? (NoteEvent)queue.poll() : null;
                if (note != null)
                    note.duration = Math.max(1, t - note.tick);
            }
            else if (event instanceof ProgramChangeEvent) {
                ProgramChangeEvent e = (ProgramChangeEvent)event;
                final int program = e.data1;
                final int channel = e.status & 0x0F;
                ChannelTrack track = null;
                for (Object elem : trackList) {
                    ChannelTrack t2 = (ChannelTrack)elem;
                    if (t2.channel == channel) {
                        track = t2;
                        break;
                    }
                }
                Clip events = track != null ? track.track : null;
                // Once the channel has notes, a program change becomes a timed message. Before
                // that, it sets the channel's program, and it never creates a track.
                if (events != null && !events.events.isEmpty())
                    events.controls.add(new MidiMessage(t, 0xC0 | channel, program & 0x7F, 0));
                else {
                    channelPrograms[channel] = 1 + (program & 0x7F);
                    if (track != null)
                        track.program = channelPrograms[channel];
                }
            }
            else if (event instanceof ControlChangeEvent) {
                ControlChangeEvent e = (ControlChangeEvent)event;
                int channel = e.status & 0x0F;
                ChannelTrack track = findOrCreateTrack(trackList, channel, channelPrograms[channel]);
                track.track.controls.add(new MidiMessage(t, 0xB0 | channel, e.data1 & 0x7F, e.data2 & 0x7F));
            }
            else if (event instanceof PitchBendEvent) {
                PitchBendEvent e = (PitchBendEvent)event;
                int channel = e.status & 0x0F;
                ChannelTrack track = findOrCreateTrack(trackList, channel, channelPrograms[channel]);
                track.track.controls.add(new MidiMessage(t, 0xE0 | channel, e.data1 & 0x7F, e.data2 & 0x7F));
            }
            else if (event instanceof ChannelPressureEvent) {
                ChannelPressureEvent e = (ChannelPressureEvent)event;
                int channel = e.status & 0x0F;
                ChannelTrack track = findOrCreateTrack(trackList, channel, channelPrograms[channel]);
                track.track.controls.add(new MidiMessage(t, 0xD0 | channel, e.data1 & 0x7F, 0));
            }
            else if (event instanceof PolyPressureEvent) {
                PolyPressureEvent e = (PolyPressureEvent)event;
                int channel = e.status & 0x0F;
                ChannelTrack track = findOrCreateTrack(trackList, channel, channelPrograms[channel]);
                track.track.controls.add(new MidiMessage(t, 0xA0 | channel, e.data1 & 0x7F, e.data2 & 0x7F));
            }
        }
        // notes still open at the end last until the last event of the track
        final int t = (int)Math.max(0, Math.round(lastTick * 480.0 / division));
        // Only unclosed notes remain in the queues, because closed ones were polled.
        for (ArrayDeque queue : (Collection<ArrayDeque>)activeNotes.values())
            for (Object elem : queue) {
                NoteEvent nt = (NoteEvent)elem;
                nt.duration = Math.max(1, t - nt.tick);
            }
        trackList.sort(new ModelComparator(10));
        int nonEmpty = 0;
        for (Object obj : trackList)
            nonEmpty += !((ChannelTrack)obj).track.events.isEmpty() ? 1 : 0;
        // With more than one sounding channel, the title alone would be ambiguous, so the
        // instrument name is added.
        boolean multi = nonEmpty > 1;
        for (Object elem : trackList) {
            ChannelTrack repDef = (ChannelTrack)elem;
            Clip pt = repDef.track;
            if (pt.events.isEmpty())
                continue;
            TrackInfo info = new TrackInfo();
            info.channel = repDef.channel;
            info.program = repDef.program;
            info.drum = info.channel == 9;
            // Only NoteEvents go into events, so this is the note count.
            info.noteCount = pt.events.size();
            pt.sortEvents();
            pt.setLength(pt.getContentLength());
            info.track = pt;
            final String end = info.drum ? InstrumentTables.getShortName(Instrument.DRUM) :
                                   InstrumentTables.getProgramName(info.program);
            // Naming order: the title alone, then title – instrument, then the instrument name,
            // then "Track N" numbered across all parsed tracks.
            info.name = title != null && !multi ? title :
                                      title != null ? ListUtils.join(title, " – ", end) :
                                      end != null && end.length() > 0 ? end :
                                      "Track " + (1 + tracks.size());
            info.track.setName(info.name);
            tracks.add(info);
        }
    }
}
