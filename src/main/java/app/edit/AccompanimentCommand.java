/*
 * Builds arrangement tracks from accompaniment staves, and also serves as a reversible edit step
 * whose behaviour depends on kind. buildAccompaniment puts the optional chord staff and the loop
 * staves into a separate Score, writes it to MIDI bytes and parses those bytes back. It then
 * groups the parsed channel data by instrument part and slices each group into clips at section
 * boundaries taken from the song's timeline. As an edit step, play and stop branch on kind: kind 0
 * sets a barline, kind 1 sets measure lengths, kind 2 transposes a note, and any other kind drives
 * two wrapped undo actions plus the score's chord volume. For kind 2 and the default branch, play
 * must run before stop, because play records the value that stop restores.
 */
package app.edit;

import app.action.AbstractStep;
import android.content.Context;

import app.model.Accidental;
import app.model.Chord;
import app.model.Duration;
import app.model.EffectInsert;
import app.model.BarlineType;
import app.model.InstrumentTables;
import app.model.Measure;
import app.model.MidiMessage;
import app.model.NoteEvent;
import app.model.RhythmArranger;
import app.model.Score;
import app.model.Staff;
import app.model.TempoMarker;
import app.model.Track;
import app.model.Note;
import app.model.Clip;
import app.model.AutomationLane;

import app.ui3.ScoreLayout;

import app.ui4.EditorActionRunnable;
import app.ui4.ListCopier;

import app.edit.undo.ItemRemovalAction;
import app.edit.undo.ListSwapUndo;
import app.edit.undo.PlayInfo;

import app.export.MidiWriter;
import app.loops.MidiTrackParser;
import app.loops.TrackInfo;
import app.web.Timeline;

import com.sc.scorecreator.R;

import app.util.StringUtils;
import app.util.ListUtils;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AccompanimentCommand extends AbstractStep {

    /**
     * Chooses the branch in play and stop and is fixed at construction: 1 for the no-argument
     * constructor, 3 for the Score constructor, otherwise the value passed in.
     */
    public final int kind;
    /**
     * A Score for kinds 0 and 1 and the default branch; for kind 2, the Chord that holds the note
     * being shifted.
     */
    public Serializable target;
    /**
     * The bar index for kinds 0 and 1, the semitone shift for kind 2, and, in the default branch,
     * the chord volume that play saves for stop.
     */
    public int offset;
    /**
     * Holds the barline that play applies (kind 0), the duration that stop applies (kind 1), the
     * note being shifted (kind 2), or the ItemRemovalAction (default branch).
     */
    public Object timingEditor;
    /**
     * Holds the barline that stop applies (kind 0), the duration that play applies (kind 1), the
     * accidental that stop restores (kind 2), or the ListSwapUndo (default branch).
     */
    public Object styleEditor;
    /**
     * The pitch the note had when play last ran for kind 2; stop writes it back.
     */
    private int originalPitch;

    public AccompanimentCommand() {
        super();
        kind = 1;
    }

    /**
     * Returns one Track per instrument part found, each with one clip per section that contains
     * notes. An empty loops list or a null parser gives an empty list, and a part with no notes in
     * any section adds no track.
     */
    public static ArrayList buildAccompaniment(ArrayList loops, Score song, Context context) {
        ArrayList tracks = new ArrayList();

        if (!loops.isEmpty()) {
            Score workSong = new Score(song);
            workSong.tracks.clear();

            Staff chordTrack = null;
            // The first staff counts as the chord staff only when it is not tied. It is exported
            // with the loops, but the matching below never turns it into a track.
            if (!song.tracks.isEmpty() && !song.tracks.get(0).tied) {
                chordTrack = song.tracks.get(0);
            }

            ArrayList solos = new ArrayList();
            if (chordTrack != null) {
                solos.add(chordTrack);
            }
            // Order matters: solos[k] is later paired with the k-th non-layer channel entry, so
            // the chord staff, when present, takes slot 0.
            solos.addAll(loops);

            for (Object p : solos) {
                // Only copies go into the export score; mainPt is always taken from solos, so
                // track settings are read from the original staves.
                workSong.tracks.add(new Staff((Staff) p));
            }
            // The export score carries only the copied staves; its MIDI and audio track lists are
            // replaced with empty lists.
            workSong.altTracks = new ArrayList(workSong.tracks);
            workSong.midiTracks = new ArrayList();
            workSong.audioTracks = new ArrayList();

            ArrayList midiBytes = new ArrayList();
            MidiWriter writer = new MidiWriter(workSong, midiBytes);
            writer.writeMidi();

            // The writer fills a list of boxed Byte values, which are unboxed into an array so the
            // parser can read them as a stream.
            byte[] midiData = new byte[midiBytes.size()];
            for (int i = 0; i < midiData.length; i++) {
                midiData[i] = ((Byte) midiBytes.get(i)).byteValue();
            }

            MidiTrackParser parser = MidiTrackParser.parse(
                    new ByteArrayInputStream(midiData), "accompaniment.mid");

            if (parser != null) {
                // staffOrder maps each part name to its source staff in first-seen order, and that
                // order becomes the order of the returned tracks; groups maps the same names to
                // the parsed tracks collected for them.
                LinkedHashMap staffOrder = new LinkedHashMap();
                HashMap groups = new HashMap();
                // Entries are {staff, channel, isLayer}.
                ArrayList exportRefs = new ArrayList();

                ArrayList assignments = writer.channelAssignments;
                if (assignments != null) {
                    for (Object o2 : assignments) {
                        Object[] entry = (Object[]) o2;
                        int midiCh = ((Integer) entry[2]).intValue();
                        // Only entries whose third field is 0 or 1 are kept: 1 marks a layer and 0
                        // a main voice. The second field is the channel that is matched against
                        // the parsed tracks.
                        if (midiCh != 0 && midiCh != 1) {
                            continue;
                        }
                        exportRefs.add(new Object[]{entry[0], entry[1], Boolean.valueOf(midiCh == 1)});
                    }
                }

                for (int o = 0; o < exportRefs.size(); o++) {
                    Staff pc = (Staff) ((Object[]) exportRefs.get(o))[0];
                    int midiCh = ((Integer) ((Object[]) exportRefs.get(o))[1]).intValue();
                    boolean isLayer = ((Boolean) ((Object[]) exportRefs.get(o))[2]).booleanValue();

                    // solOffset counts the non-layer entries before this one. For entries main,
                    // layer, main, the third entry gets solOffset 1 and maps to solos[1].
                    int solOffset = 0;
                    for (int j = 0; j < o; j++) {
                        if (!((Boolean) ((Object[]) exportRefs.get(j))[2]).booleanValue()) {
                            solOffset++;
                        }
                    }

                    Staff mainPt = null;
                    // A layer entry takes the solo of the non-layer entry with the same staff
                    // object, searching only the non-layer entries before the first layer. If none
                    // matches, mainPt stays null and the entry is skipped.
                    if (((Boolean) ((Object[]) exportRefs.get(o))[2]).booleanValue()) {
                        int slotIdx = 0;
                        for (Object o2 : exportRefs) {
                            Object[] e2 = (Object[]) o2;
                            if (((Boolean) e2[2]).booleanValue()) {
                                break;
                            }
                            if (e2[0] == pc) {
                                if (slotIdx < solos.size()) {
                                    mainPt = (Staff) solos.get(slotIdx);
                                }
                                break;
                            }
                            slotIdx++;
                        }
                    } else if (solOffset < solos.size()) {
                        mainPt = (Staff) solos.get(solOffset);
                    }

                    if (mainPt == null || mainPt == chordTrack) {
                        continue;
                    }

                    // The part name, or failing that the short instrument name, is the grouping
                    // key, so two staves of the same part merge into one track whose settings come
                    // from the first of them.
                    String distName = RhythmArranger.partName(mainPt.instrument);
                    if (distName == null) {
                        distName = InstrumentTables.getShortName(mainPt.instrument);
                    }
                    if (isLayer) {
                        distName = app.util.ListUtils.concat(distName, "/layer");
                    }

                    ArrayList staffRefs = parser.tracks;
                    for (Object parsedTrack : staffRefs) {
                        TrackInfo tp = (TrackInfo) parsedTrack;
                        if (tp.channel == midiCh) {
                            if (!groups.containsKey(distName)) {
                                staffOrder.put(distName, mainPt);
                                groups.put(distName, new ArrayList());
                            }
                            ((List) groups.get(distName)).add(tp);
                        }
                    }
                }

                // Segments come from the song's timeline markers; section numbers are read from
                // the song's first staff.
                Timeline playSrc = new Timeline(song);
                ArrayList arr = (ArrayList) playSrc.markers;
                ArrayList markList = new ArrayList();

                // With no staves or no markers, markList stays empty and each track later gets one
                // clip that spans the whole timeline.
                if (!song.tracks.isEmpty() && !arr.isEmpty()) {
                    Staff drumTrack = song.tracks.get(0);
                    ArrayList secNumbers = RhythmArranger.sectionIndices(drumTrack.bars);
                    int prevBar = -1;
                    for (Object markerObj : arr) {
                        TempoMarker tpt = (TempoMarker) markerObj;
                        int bar = tpt.index;
                        boolean barValid = bar >= 0 && bar < drumTrack.bars.size();
                        // A marker whose bar is out of range counts as section 0 with no tuplet.
                        int secOfBar = (bar >= 0 && bar < secNumbers.size()) ? (Integer) secNumbers.get(bar) : 0;
                        boolean isBeat = barValid && drumTrack.bars.get(bar).hasTuplet();

                        // A new segment starts at the first marker, whenever the section number
                        // changes, or at a bar with a tuplet inside a non-zero section. Bars in
                        // sections 0, 1, 1, 2 give three segments, and four if the third bar has a
                        // tuplet.
                        if (markList.isEmpty() || secOfBar != prevBar || (secOfBar > 0 && isBeat)) {
                            PlayInfo seg = new PlayInfo();
                            seg.startTick = tpt.position;
                            Measure sm = barValid ? drumTrack.bars.get(bar) : null;
                            // Only segments in a non-zero section take the bar's marker text as a
                            // label; the rest get an empty label, so their clips keep the plain
                            // track name.
                            seg.label = (secOfBar > 0 && sm != null && sm.marker != null) ? sm.marker : "";
                            markList.add(seg);
                        }
                        // Each marker pushes the end of the current segment out to its own end, so
                        // a segment ends where its last marker ends.
                        PlayInfo last = (PlayInfo) ListUtils.fromEnd(markList, 1);
                        last.endTick = tpt.position + tpt.limit;
                        prevBar = secOfBar;
                    }
                }

                Set mgEntries = staffOrder.entrySet();
                for (Object entryObj : mgEntries) {
                    Map.Entry me = (Map.Entry) entryObj;
                    String distName = (String) me.getKey();
                    Staff mainPt = (Staff) me.getValue();

                    // Layer groups are recognised only by the suffix added during grouping.
                    boolean isLayerGroup = distName.endsWith("/layer");
                    String trackNameBase = RhythmArranger.partName(mainPt.instrument);
                    if (trackNameBase != null) {
                        if (context != null) {
                            // Known part names are replaced by localised strings when a context is
                            // given; any other part name is kept as it is.
                            switch (trackNameBase) {
                                case "strings":
                                    trackNameBase = context.getString(R.string.accompaniment_instrument_strings);
                                    break;
                                case "arpeggio":
                                    trackNameBase = context.getString(R.string.accompaniment_instrument_arpeggio);
                                    break;
                                case "guitar":
                                    trackNameBase = context.getString(R.string.accompaniment_instrument_guitar);
                                    break;
                                case "bass":
                                    trackNameBase = context.getString(R.string.accompaniment_instrument_bass);
                                    break;
                                case "drums":
                                    trackNameBase = context.getString(R.string.accompaniment_instrument_drums);
                                    break;
                                case "piano":
                                    trackNameBase = context.getString(R.string.accompaniment_instrument_piano);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        trackNameBase = InstrumentTables.getShortName(mainPt.instrument);
                    }
                    Track newTrack = new Track(trackNameBase);

                    int volume = song.trackVolume(mainPt);

                    // A layer track takes its instrument and sound from the group's first parsed
                    // track and scales the volume by the square root of expression/100. For
                    // example, expression 25 at volume 100 gives round(0.5 × 100) = 50.
                    if (isLayerGroup) {
                        List infoList = (List) groups.get(distName);
                        TrackInfo t = (TrackInfo) infoList.get(0);
                        newTrack.setName(StringUtils.builder(trackNameBase, " – ").append(InstrumentTables.getProgramName(mainPt.octave)).toString());
                        newTrack.setInstrument(t.getCategory());
                        newTrack.setSound(InstrumentTables.nextProgram(t.program - 1, t.getCategory()));
                        volume = (int) Math.round(Math.sqrt(mainPt.expression / 100.0) * volume);
                    } else {
                        newTrack.setInstrument(mainPt.instrument);
                        newTrack.setSound(mainPt.transposition);
                        newTrack.setDrumToms(mainPt.stringCount);
                    }

                    newTrack.setVolume(volume);
                    newTrack.setPan(mainPt.detune);
                    newTrack.setCount(mainPt.volume);
                    newTrack.automation = EffectInsert.copyList(mainPt.effects);
                    newTrack.effects = AutomationLane.copyAll(mainPt.lyricLines);
                    newTrack.swing = false;

                    ArrayList allEvents = new ArrayList();
                    ArrayList allControls = new ArrayList();
                    for (Object memberObj : (List) groups.get(distName)) {
                        TrackInfo pw = (TrackInfo) memberObj;
                        allEvents.addAll(pw.track.events);
                        for (Object controlObj : pw.track.controls) {
                            MidiMessage msg = (MidiMessage) controlObj;
                            // Control changes 7, 10 and 91 (channel volume, pan and reverb send in
                            // General MIDI) are dropped; masking with 240 ignores the channel, so
                            // this holds on every channel.
                            boolean isDynamics = (msg.status & 240) == 176
                                    && (msg.data1 == 7 || msg.data1 == 10 || msg.data1 == 91);
                            if (!isDynamics) {
                                allControls.add(msg);
                            }
                        }
                    }

                    long totalEnd = playSrc.endTick;

                    ArrayList segs = markList;
                    // Without markers, a single segment from tick 0 to the timeline end stands in
                    // for all sections.
                    if (segs.isEmpty()) {
                        PlayInfo whole = new PlayInfo();
                        whole.startTick = 0L;
                        whole.endTick = totalEnd;
                        segs = new ArrayList();
                        segs.add(whole);
                    }

                    for (int si = 0; si < segs.size(); si++) {
                        PlayInfo seg = (PlayInfo) segs.get(si);
                        long segStart = seg.startTick;
                        if (si == 0) {
                            // The first segment starts at tick 0 or earlier, so events before the
                            // first marker land in it.
                            segStart = Math.min(0L, segStart);
                        }
                        boolean lastSeg = (si + 1) == segs.size();
                        // The last segment has no upper bound, so events past the final marker are
                        // kept.
                        long segEnd = lastSeg ? Long.MAX_VALUE : seg.endTick;

                        Clip clip = new Clip();
                        clip.setName(seg.label.length() > 0 ? StringUtils.builder(trackNameBase, " – ").append(seg.label).toString() : trackNameBase);
                        clip.setStart(segStart);

                        // maxTick starts at the segment's end tick, so a clip always reaches at
                        // least to its segment end, and it grows to cover notes that sound beyond
                        // that end.
                        long maxTick = seg.endTick;
                        for (Object eventObj : allEvents) {
                            NoteEvent ev2 = (NoteEvent) eventObj;
                            if (ev2.tick < segStart || ev2.tick >= segEnd) continue;
                            NoteEvent clipped = new NoteEvent(ev2);
                            clipped.tick = (int) (ev2.tick - segStart);
                            if (segEnd != Long.MAX_VALUE) {
                                // Outside the last segment, a note is cut at the segment end but
                                // kept at least 1 tick long. An event at tick 900 lasting 120 with
                                // segEnd 960 gets min(120, 60) = 60.
                                clipped.duration = (int) Math.max(1L, Math.min(ev2.duration, segEnd - ev2.tick));
                            }
                            maxTick = Math.max(maxTick, ev2.tick + clipped.duration);
                            clip.events.add(clipped);
                        }
                        // A segment with no notes produces no clip, even if controls fall inside
                        // it.
                        if (clip.events.isEmpty()) {
                            continue;
                        }

                        boolean pedalHeld = false;
                        for (Object controlObj : allControls) {
                            MidiMessage msg = (MidiMessage) controlObj;
                            // Sustain messages (controller 64) before the segment are replayed to
                            // learn whether the pedal is down at its start; a value of 64 or more
                            // counts as down. All other earlier controls are dropped.
                            boolean isSus = (msg.status & 240) == 176 && msg.data1 == 64;
                            if (msg.tick < segStart) {
                                if (isSus) {
                                    pedalHeld = msg.data2 >= 64;
                                }
                                continue;
                            }
                            if (msg.tick >= segEnd) {
                                continue;
                            }
                            MidiMessage rebased = new MidiMessage(msg);
                            rebased.tick = (int) (msg.tick - segStart);
                            clip.controls.add(rebased);
                        }
                        // If the pedal is held across the boundary, a sustain-on control change
                        // (controller 64, value 127) is added so the clip opens with the pedal
                        // down.
                        if (pedalHeld) {
                            clip.controls.add(new MidiMessage(0, 176, 64, 127));
                        }

                        // The length runs from segStart to the furthest note end, at least 1 tick.
                        // With segStart 0, segment end 1920 and a note ending at 2000, the length
                        // is 2000.
                        clip.setLength(Math.max(1L, maxTick - segStart));
                        clip.sortEvents();
                        newTrack.clips.add(clip);
                    }

                    newTrack.sortEvents();
                    // A part whose segments all lacked notes yields no track.
                    if (!newTrack.clips.isEmpty()) {
                        tracks.add(newTrack);
                    }
                }
            }
        }
        return tracks;
    }

    /**
     * Leaves target, offset and both editors for the caller to fill according to kind before play.
     */
    public AccompanimentCommand(ScoreLayout callback, int kind) {
        super(callback);
        this.kind = kind;
    }

    /**
     * Builds the default-branch step: play saves chordVolume into offset, runs the list swap and
     * then the removal action.
     */
    public AccompanimentCommand(ScoreLayout callback, Score song, ArrayList sectionOffsets, EditorActionRunnable action) {
        super(callback);
        kind = 3;
        target = song;
        timingEditor = new ItemRemovalAction(callback, song, action);
        styleEditor = new ListSwapUndo(callback, song, new ListCopier(sectionOffsets, 2));
    }

    @Override
    public void play() {
        switch (kind) {
            case 1: {
                Duration value = (Duration) styleEditor;
                applyDuration(value);
                break;
            }
            case 2: {
                Note note = (Note) timingEditor;
                // The pitch is saved before the shift, and the result is clamped to 0..28: 26 + 5
                // = 31 becomes 28, and 2 − 5 becomes 0. The accidental is cleared here and
                // restored by stop from styleEditor.
                originalPitch = note.pitch;
                int pitch = note.pitch + offset;
                note.pitch = (byte) (pitch < 29 ? (pitch < 0 ? 0 : pitch) : 28);
                note.accidental = Accidental.NONE;
                callback.selectNoteWithAction((Chord) target, note);
                break;
            }
            default: {
                Score song = (Score) target;
                // The chord volume is saved before anything changes it. It is zeroed only if the
                // score has notes without a chord after the list swap has run.
                offset = song.chordVolume;

                ((ListSwapUndo) styleEditor).play();

                if (song.hasNotesWithoutChord()) {
                    song.setChordVolume(0);
                }

                ((ItemRemovalAction) timingEditor).play();
                break;
            }
            case 0: {
                BarlineType value = (BarlineType) timingEditor;
                applyTiming(value);
                break;
            }
        }
    }

    @Override
    public void replay() {
        // replay reruns play, which records pitch and chord volume again from the current state,
        // so it matches the first play only once stop has restored that state.
        play();
    }

    @Override
    public void stop() {
        switch (kind) {
            case 1: {
                Duration value = (Duration) timingEditor;
                applyDuration(value);
                break;
            }
            case 2: {
                Note note = (Note) timingEditor;
                int pitch = originalPitch;
                note.pitch = (byte) (pitch < 29 ? (pitch < 0 ? 0 : pitch) : 28);
                note.accidental = (Accidental) styleEditor;
                callback.selectNoteWithAction((Chord) target, note);
                break;
            }
            default: {
                Score song = (Score) target;
                ((ListSwapUndo) styleEditor).stop();
                // Restores the chord volume read in play, whether or not play changed it.
                song.setChordVolume(offset);
                ((ItemRemovalAction) timingEditor).stop();
                break;
            }
            case 0:
                BarlineType value = (BarlineType) styleEditor;
                applyTiming(value);
                break;
        }
    }

    /**
     * Sets the barline of bar offset in every staff long enough to have it, then selects the last
     * bar changed. If no staff is long enough, null is passed to selectMeasure.
     */
    public void applyTiming(BarlineType value) {
        Score song = (Score) target;

        Measure bar = null;
        for (Staff track : song.tracks) {
            int barIndex = offset;
            if (track.bars.size() > barIndex) {
                bar = track.bars.get(barIndex);
                bar.barline = value;
            }
        }

        callback.selectMeasure(bar, false);
    }

    /**
     * In each staff, sets the length of bar offset and carries it forward through the following
     * bars that share its time signature, stopping at the first that differs. For signatures 4/4,
     * 4/4, 3/4, 4/4 starting at offset, only the first two bars change.
     */
    public void applyDuration(Duration value) {
        int barIndex = offset;
        Score song = (Score) target;
        for (Staff track : song.tracks) {
            if (track.bars.size() > barIndex) {
                Measure bar = track.bars.get(barIndex);
                bar.measureLength = value;

                for (int i = barIndex + 1; i < track.bars.size(); i++) {
                    Measure nextBar = track.bars.get(i);
                    if (nextBar.timeSignature.equals(bar.timeSignature)) {
                        nextBar.measureLength = value;
                    } else {
                        break;
                    }
                }
            }
        }
    }
}
