/*
 * Imports a standard MIDI file into clips, one per MIDI channel that has notes, and keeps the
 * first tempo, time signature and key signature found. parse reads the file and feeds each track
 * to addTrackEvents, which gathers note and control events per channel, rescales ticks to 480 per
 * quarter note and pairs note-offs with open notes through queues keyed by channel and pitch. Each
 * input track is handled with its own channel list, and the resulting TrackInfo objects accumulate
 * in tracks. A parse that yields no tracks returns null.
 */
package app.loops;

import app.model.Clip;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.MidiMessage;
import app.model.ModelComparator;
import app.model.NoteEvent;

import com.pdrogfer.mididroid.MidiFile;
import com.pdrogfer.mididroid.MidiTrack;

import com.pdrogfer.mididroid.event.ChannelEvent;
import com.pdrogfer.mididroid.event.ChannelAftertouch;
import com.pdrogfer.mididroid.event.Controller;
import com.pdrogfer.mididroid.event.MidiEvent;
import com.pdrogfer.mididroid.event.NoteOff;
import com.pdrogfer.mididroid.event.NoteOn;
import com.pdrogfer.mididroid.event.PitchBend;
import com.pdrogfer.mididroid.event.NoteAftertouch;
import com.pdrogfer.mididroid.event.ProgramChange;

import com.pdrogfer.mididroid.event.meta.TrackName;
import com.pdrogfer.mididroid.event.meta.KeySignature;
import com.pdrogfer.mididroid.event.meta.Tempo;
import com.pdrogfer.mididroid.event.meta.TimeSignature;

import app.util.ListUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public final class MidiTrackParser {
    public int tempo, beatUnit, beatsPerBar;
    public boolean keyFound;
    public int keySharps;
    public boolean keyMinor;
    public final ArrayList tracks = new ArrayList<>();
    public final String title;

    /**
     * Fifteen keys running from seven flats to seven sharps, so a key with s sharps (negative for
     * flats) sits at index s + 7; for example, -1 gives F major or D minor.
     */
    public static final String MAJOR_KEYS[] = {"C♭", "G♭", "D♭", "A♭", "E♭", "B♭", "F", "C", "G", "D", "A", "E", "B", "F♯", "C♯"};
    public static final String MINOR_KEYS[] = {"A♭", "E♭", "B♭", "F", "C", "G", "D", "A", "E", "B", "F♯", "C♯", "G♯", "D♯", "A♯"};

    public MidiTrackParser(String title) {
        this.title = title;
    }

    /**
     * Rounds up to at least one multiple, for example value 1000 with multiple 480 gives 1479 /
     * 480 = 3, so 1440, and value 0 gives 480; a multiple of 0 or below returns the value raised
     * to at least 1.
     */
    public static long roundUpToMultiple(final long value, final long multipler) {
        if (multipler <= 0)
            return Math.max(1, value);
        return Math.max(1, (value + multipler - 1) / multipler) * multipler;
    }

    /**
     * Matches on channel only; program is used just when a new entry is created and appended.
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

    public static MidiTrackParser parse(InputStream source, String title) {
        MidiTrackParser parser = new MidiTrackParser(title);
        try {
            MidiFile file = new MidiFile(source);
            // A non-positive resolution would break the tick rescaling, so such files are
            // rejected.
            if (file.getResolution() <= 0 || file.getTracks() == null)
                return null;
            for (int a = 0; a < file.getTracks().size(); a++)
                parser.addTrackEvents((MidiTrack)file.getTracks().get(a), file.getResolution());
        }
        catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
            return null;
        }
        // A file whose tracks held no notes gives null, as do read errors.
        return !parser.tracks.isEmpty() ? parser : null;
    }

    public final void addTrackEvents(MidiTrack inputTrack, final int division) {
        ArrayList trackList = new ArrayList();
        // Programs are stored one-based, so the default 1 is MIDI program 0.
        final int channelPrograms[] = new int[16];
        Arrays.fill(channelPrograms, 1);
        // Queues of open notes keyed by channel * 128 + pitch; for example, channel 9 pitch 36
        // gives 1188, and keys never collide because pitch is below 128.
        HashMap activeNotes = new HashMap<>();
        long lastTick = 0;
        String title = null;
        for (Object obj : inputTrack.getEvents()) {
            MidiEvent event = (MidiEvent)obj;
            long tick = event.getTick();
            lastTick = Math.max(lastTick, tick);
            // ticks are rescaled to 480 per quarter note
            final int t = (int)Math.max(0, Math.round(tick * 480.0 / division));
            if (event instanceof Tempo) {
                // Tempo, time signature and key are stored on the parser, so only the first one
                // found in the whole file is kept.
                if (tempo == 0)
                    tempo = Math.round(((Tempo)event).getBpm());
            }
            else if (event instanceof TimeSignature) {
                if (beatsPerBar == 0) {
                    TimeSignature e = (TimeSignature)event;
                    beatsPerBar = e.getNumerator();
                    // The denominator is stored as a power of two, so 3 gives a beat unit of 8.
                    beatUnit = (int)Math.pow(2, e.getDenominatorValue());
                }
            }
            else if (event instanceof KeySignature) {
                if (!keyFound) {
                    keyFound = true;
                    KeySignature e = (KeySignature)event;
                    keySharps = e.getKey();
                    keyMinor = e.getScale() == 1;
                }
            }
            else if (event instanceof TrackName) {
                String text = ((TrackName)event).getTrackName();
                if (title == null && text != null && text.trim().length() > 0)
                    title = text.trim();
            }
            else if (event instanceof NoteOn && ((NoteOn)event).getVelocity() > 0) {
                NoteOn e = (NoteOn)event;
                final int channel = e.getChannel();
                ChannelTrack track = findOrCreateTrack(trackList, channel, channelPrograms[channel]);
                // Duration starts at 1 and is set later when the matching note-off arrives or the
                // track ends.
                NoteEvent nt = new NoteEvent(t, 1, e.getNoteValue() & 0x7F, e.getVelocity());
                nt.channel = channel;
                track.track.events.add(nt);
                ((ArrayDeque)activeNotes.computeIfAbsent(channel * 128 + nt.pitch, new DequeFactory())).add(nt);
            }
            else if (event instanceof NoteOn || event instanceof NoteOff) {
                // note on with zero velocity or note off closes the oldest open note of that pitch
                ChannelEvent e = (ChannelEvent)event;
                boolean off = event instanceof NoteOn && ((NoteOn)event).getVelocity() <= 0 ||
                                  event instanceof NoteOff;
                int pitch = event instanceof NoteOn ? ((NoteOn)event).getNoteValue() :
                        ((NoteOff)event).getNoteValue();
                ArrayDeque queue = (ArrayDeque)activeNotes.get((e.getChannel()) * 128 +
                        (pitch & 0x7F));
                // Queues append at the tail and poll from the head, so repeated notes of one pitch
                // close in the order they started; an unmatched off is ignored.
                NoteEvent note = off && queue != null ? (NoteEvent)queue.poll() : null;
                if (note != null)
                    note.duration = Math.max(1, t - note.tick);
            }
            else if (event instanceof ProgramChange) {
                ProgramChange e = (ProgramChange)event;
                final int program = e.getProgramNumber();
                final int channel = e.getChannel();
                ChannelTrack track = null;
                for (Object elem : trackList) {
                    ChannelTrack candidate = (ChannelTrack)elem;
                    if (candidate.channel == channel) {
                        track = candidate;
                        break;
                    }
                }
                Clip events = track != null ? track.track : null;
                // Once a channel has notes, a program change is kept as a 0xC0 message at its
                // tick; before any note it instead sets the channel's program as a one-based
                // value.
                if (events != null && !events.events.isEmpty())
                    events.controls.add(new MidiMessage(t, 0xC0 | channel, program & 0x7F, 0));
                else {
                    channelPrograms[channel] = 1 + (program & 0x7F);
                    if (track != null)
                        track.program = channelPrograms[channel];
                }
            }
            else if (event instanceof Controller) {
                Controller e = (Controller)event;
                int channel = e.getChannel();
                ChannelTrack track = findOrCreateTrack(trackList, channel, channelPrograms[channel]);
                track.track.controls.add(new MidiMessage(t, 0xB0 | channel, e.getControllerType() & 0x7F, e.getValue() & 0x7F));
            }
            else if (event instanceof PitchBend) {
                PitchBend e = (PitchBend)event;
                int channel = e.getChannel();
                ChannelTrack track = findOrCreateTrack(trackList, channel, channelPrograms[channel]);
                track.track.controls.add(new MidiMessage(t, 0xE0 | channel, e.getLeastSignificantBits() & 0x7F, e.getMostSignificantBits() & 0x7F));
            }
            else if (event instanceof ChannelAftertouch) {
                ChannelAftertouch e = (ChannelAftertouch)event;
                int channel = e.getChannel();
                ChannelTrack track = findOrCreateTrack(trackList, channel, channelPrograms[channel]);
                track.track.controls.add(new MidiMessage(t, 0xD0 | channel, e.getAmount() & 0x7F, 0));
            }
            else if (event instanceof NoteAftertouch) {
                NoteAftertouch e = (NoteAftertouch)event;
                int channel = e.getChannel();
                ChannelTrack track = findOrCreateTrack(trackList, channel, channelPrograms[channel]);
                track.track.controls.add(new MidiMessage(t, 0xA0 | channel, e.getNoteValue() & 0x7F, e.getAmount() & 0x7F));
            }
        }
        // notes still open at the end last until the last event of the track
        final int t = (int)Math.max(0, Math.round(lastTick * 480.0 / division));
        for (ArrayDeque queue : (Collection<ArrayDeque>)activeNotes.values())
            for (Object elem : queue) {
                NoteEvent nt = (NoteEvent)elem;
                nt.duration = Math.max(1, t - nt.tick);
            }
        // Sorting precedes naming, so the Track N numbering follows the comparator's order.
        trackList.sort(new ModelComparator(10));
        int nonEmpty = 0;
        for (Object obj : trackList)
            nonEmpty += !((ChannelTrack)obj).track.events.isEmpty() ? 1 : 0;
        // Decides whether the track name alone may name the clip or must be joined with the
        // instrument name.
        boolean multi = nonEmpty > 1;
        for (Object elem : trackList) {
            ChannelTrack repDef = (ChannelTrack)elem;
            Clip pt = repDef.track;
            // Channels that gathered only controller messages produce no TrackInfo.
            if (pt.events.isEmpty())
                continue;
            TrackInfo info = new TrackInfo();
            info.channel = repDef.channel;
            info.program = repDef.program;
            // Channel index 9 is MIDI channel 10, the General MIDI percussion channel.
            info.drum = info.channel == 9;
            info.noteCount = pt.events.size();
            pt.sortEvents();
            pt.setLength(pt.getContentLength());
            info.track = pt;
            final String end = info.drum ? InstrumentTables.getShortName(Instrument.DRUM) :
                                   InstrumentTables.getProgramName(info.program);
            // A single channel takes the track name; several take the track name joined with their
            // instrument name; without a track name the instrument name is used, and otherwise
            // Track N, counted over all tracks collected so far.
            info.name = title != null && !multi ? title :
                                      title != null ? ListUtils.join(title, " – ", end) :
                                      end != null && end.length() > 0 ? end :
                                      "Track " + (1 + tracks.size());
            info.track.setName(info.name);
            tracks.add(info);
        }
    }
}
