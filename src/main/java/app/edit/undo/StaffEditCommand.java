/*
 * Converts the clips of one MIDI track into new notation staves and applies or reverts that change
 * on a score. The constructor saves the score's staves, its alternate staff list and a copy of its
 * MIDI tracks. It then places each note event into a bar index and an in-bar tick, using a
 * Timeline, and builds the new staves. Drum hits are merged on a grid and laid out as lanes
 * through RhythmArranger; pitched notes go through ScoreBuilder2. play swaps in the edited lists
 * and attaches any bars added past the end; stop restores the saved lists and detaches those bars.
 * Both then rebuild the layout and run callback2.
 */
package app.edit.undo;

import app.action.AbstractStep;
import app.model.AutomationLane;
import app.model.Measure;
import app.model.Chord;
import app.model.Clip;
import app.model.CursorPosition;
import app.model.DrumMap;
import app.model.EffectInsert;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.KeySignature;
import app.model.Lane;
import app.model.MidiMessage;
import app.model.Mood;
import app.model.Note;
import app.model.NoteEvent;
import app.model.NoteType;
import app.model.RhythmArranger;
import music.Localization;
import app.model.Score;
import app.model.Staff;
import app.model.TempoMarker;
import app.model.Track;
import app.recording.RawNote;
import app.recording.RecordingArgs;
import app.ui3.ChordEvent;
import app.ui3.ChordOption;
import app.ui3.ScoreBuilder2;
import app.ui3.ScoreLayout;
import app.ui4.EditorActionRunnable;
import app.util.ListUtils;
import app.web.Timeline;

import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class StaffEditCommand extends AbstractStep {
    /**
     * Score that play and stop rewrite in place; the same object is kept for the life of the
     * command.
     */
    public final Score song;
    /**
     * Copy of song.tracks taken in the constructor; stop puts these staves back.
     */
    public final ArrayList originalStaves;
    /**
     * Copy of song.altTracks, or null when the score had no alternate list at construction.
     */
    public final ArrayList originalAux;
    /**
     * Result of Track.copyTracks on the score's MIDI tracks at construction, reinstated by stop.
     */
    public final ArrayList originalTracks;
    /**
     * The three edited lists start as the saved originals and are replaced only when at least one
     * note is placed, so a conversion that places nothing makes play restore the same content.
     */
    public ArrayList editedStaves;
    public ArrayList editedAux;
    public ArrayList editedTracks;
    /**
     * Staves built by the constructor: one, or two for sustainable instruments; stays an empty
     * list when nothing was converted.
     */
    public ArrayList newStaves = new ArrayList();
    /**
     * Count of events left out: outside the clip range, with negative pitch or tick, not under the
     * first marker for their bar, or drum hits merged into another hit of the same cell.
     */
    public int skippedNotes;
    /**
     * Maps each pre-existing staff to the bars built to extend it. Keys are compared by reference,
     * so two equal-looking staves stay apart. The bars are attached only by play and detached by
     * stop.
     */
    public final IdentityHashMap addedBars = new IdentityHashMap();
    /**
     * Optional hook, run after the layout rebuild at the end of both play and stop.
     */
    public EditorActionRunnable callback2;

    @Override
    public final void play() {
        // Empty bar lists are skipped. The label lets a staff whose added bars are already
        // attached be skipped as a whole, so replay never appends them twice.
        outer:
        for (Object entryObject : this.addedBars.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObject;
            List added = (List) entry.getValue();
            if (!added.isEmpty()) {
                List bars = ((Staff) entry.getKey()).bars;
                Measure first = (Measure) added.get(0);
                // The bars are already in place, do not add them twice.
                for (Object bar : bars) {
                    // Membership is tested by reference on the first added bar only, because the
                    // bars are appended together as one block.
                    if (bar == first) {
                        continue outer;
                    }
                }
                ((Staff) entry.getKey()).bars.addAll(added);
            }
        }

        // Clearing and refilling keeps song.tracks the same list object for any code that holds
        // it.
        this.song.tracks.clear();
        this.song.tracks.addAll(this.editedStaves);
        // The alternate list is replaced only when both the saved list and the score's own list
        // exist; a null altTracks on the score stays null.
        ArrayList aux = this.editedAux;
        if (aux != null) {
            ArrayList altTracks = this.song.altTracks;
            if (altTracks != null) {
                altTracks.clear();
                this.song.altTracks.addAll(aux);
            }
        }

        // The score gets the result of Track.copyTracks rather than the stored editedTracks list
        // itself.
        this.song.midiTracks = Track.copyTracks(this.editedTracks);
        // Measure offsets are rebuilt before the layout, and only when a layout callback and its
        // activity are present.
        ScoreLayout layout = this.callback;
        if (layout != null) {
            SongEditingActivity activity = layout.activity;
            if (activity != null) {
                activity.rebuildMeasureOffsets();
            }

            this.callback.rebuildLayout();
        }

        EditorActionRunnable done = this.callback2;
        if (done != null) {
            done.run();
        }
    }

    @Override
    public final void replay() {
        // Reapplying is identical to the first application; the guard in play keeps the added bars
        // from doubling.
        this.play();
    }

    @Override
    public final void stop() {
        // Each added bar is removed by reference. The search runs from the end because appended
        // bars sit at the tail, and only the first match is removed.
        for (Object entryObject : this.addedBars.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObject;
            List bars = ((Staff) entry.getKey()).bars;
            for (Object added : (List) entry.getValue()) {
                for (int index = bars.size() - 1; index >= 0; index--) {
                    if (bars.get(index) == added) {
                        bars.remove(index);
                        break;
                    }
                }
            }
        }

        // Mirrors play with the saved lists, including the same null checks on the alternate list.
        this.song.tracks.clear();
        this.song.tracks.addAll(this.originalStaves);
        ArrayList aux = this.originalAux;
        if (aux != null) {
            ArrayList altTracks = this.song.altTracks;
            if (altTracks != null) {
                altTracks.clear();
                this.song.altTracks.addAll(aux);
            }
        }

        this.song.midiTracks = Track.copyTracks(this.originalTracks);
        ScoreLayout layout = this.callback;
        if (layout != null) {
            SongEditingActivity activity = layout.activity;
            if (activity != null) {
                activity.rebuildMeasureOffsets();
            }

            this.callback.rebuildLayout();
        }

        EditorActionRunnable done = this.callback2;
        if (done != null) {
            done.run();
        }
    }

    /**
     * trackIndex picks the MIDI track. clipIndex picks one clip, or all eligible clips when
     * negative. noteWidth is a note length in beats, turned into ticks at 480 per beat. splitPitch
     * picks the scale step where piano-style staves split. keepSource leaves the converted clip or
     * track in place.
     */
    public StaffEditCommand(ScoreLayout layout, Score song, int trackIndex, int clipIndex, float noteWidth, int splitPitch, boolean keepSource) {
        super(layout);
        this.song = song;
        // Snapshots are taken before anything else so that stop can always restore them, even when
        // the conversion below is skipped.
        this.originalStaves = new ArrayList(song.tracks);
        this.originalAux = song.altTracks != null ? new ArrayList(song.altTracks) : null;
        this.originalTracks = Track.copyTracks(song.midiTracks);
        this.editedStaves = this.originalStaves;
        this.editedAux = this.originalAux;
        this.editedTracks = this.originalTracks;
        // An out-of-range track index, or a score with no staves, leaves all edited lists equal to
        // the originals.
        if (trackIndex >= 0 && trackIndex < song.midiTracks.size() && !song.tracks.isEmpty()) {
            Track track = (Track) song.midiTracks.get(trackIndex);
            boolean isDrum = track.instrument == Instrument.DRUM;
            boolean sustainable = InstrumentTables.isSustainable(track.instrument);
            // The tuning offset applies only to transposing, non-drum, non-sustainable instruments
            // outside concert pitch. It is subtracted from every pitch and folded into the key
            // shift below.
            int tuningOffset = !sustainable && !isDrum && !song.useConcertPitch ? InstrumentTables.getTuningOffsetB(track.instrument) : 0;
            Staff longest = song.longestTrack();
            int barCount = longest.bars.size();
            Measure lastBar = longest.bars.isEmpty() ? null : longest.bars.get(barCount - 1);
            // Length of the bars added past the timeline end: the last bar's time signature,
            // otherwise the score's. It is forced to at least 1 because it divides tick offsets
            // later.
            long barTicks = Math.max(1, lastBar != null && lastBar.timeSignature != null ? lastBar.timeSignature.getTicks() : song.timeSignature.getTicks());
            Timeline timeline = new Timeline(song);
            ArrayList markers = (ArrayList) timeline.markers;
            // Only the first marker seen for each bar index is kept. A note whose marker is a
            // later one for the same index is counted as skipped instead of placed.
            HashMap firstMarkers = new HashMap();

            for (Object markerObject : markers) {
                TempoMarker tempo = (TempoMarker) markerObject;
                if (!firstMarkers.containsKey(tempo.index)) {
                    firstMarkers.put(tempo.index, tempo);
                }
            }

            // Collects every placed NoteState with its bar index and in-bar tick, for both the
            // drum and the pitched paths.
            ArrayList ref = new ArrayList();
            // Starts at the last existing bar and grows as notes land past the end; it decides how
            // many bars to add.
            int lastBarIndex = barCount - 1;

            for (Object clipObject : selectVoices(clipIndex, track)) {
                Clip clip = (Clip) clipObject;
                if (isDrum) {
                    // Drum hits are quantized onto a grid before they are placed into bars.
                    int[] merged = new int[]{0};
                    // Example: a noteWidth of 0.25 gives 120 ticks. The grid below uses at least
                    // 30.
                    int duration = Math.round(noteWidth * 480.0F);
                    int clipLength = (int) Math.max(1L, clip.length);
                    ArrayList clipEvents = new ArrayList();

                    // Only events inside [offset, offset + length) are kept. Copies are made, with
                    // ticks relative to the clip offset and velocity taken from the track.
                    for (Object eventObject : clip.events) {
                        NoteEvent event = (NoteEvent) eventObject;
                        long tick = event.tick;
                        long offset = clip.offset;
                        if (tick >= offset && tick < offset + clip.length) {
                            NoteEvent copy = new NoteEvent(event);
                            copy.tick = (int) (event.tick - clip.offset);
                            copy.velocity = track.velocityFor(event, clip);
                            clipEvents.add(copy);
                        }
                    }

                    ArrayList clusters = new ArrayList();

                    // Each marker overlapping the clip's span yields {position relative to clip
                    // start, marker limit, beat ticks}.
                    for (Object markerObject : markers) {
                        TempoMarker tempo = (TempoMarker) markerObject;
                        long position = tempo.position;
                        int limit = tempo.limit;
                        long start = clip.start;
                        if (position + limit > start && position < start + clipLength) {
                            clusters.add(new int[]{(int) (position - start), limit, Timeline.beatTicks(tempo, this.song)});
                        }
                    }

                    TempoMarker timeSig = markers.isEmpty() ? null : (TempoMarker) ListUtils.getFromEnd(markers, 1);
                    if (clusters.isEmpty() && timeSig != null) {
                        int[] packet = new int[3];
                        long lines = Math.max(1, timeSig.limit);
                        long timelineEnd = timeline.endTick;
                        packet[0] = (int) (Math.max(0L, clip.start - timelineEnd) / lines * lines + timelineEnd - clip.start);
                        packet[1] = (int) lines;
                        packet[2] = Timeline.beatTicks(timeSig, this.song);
                        clusters.add(packet);
                    }

                    CursorPosition info = new CursorPosition(clipLength, Math.max(30, duration), clipEvents, clusters);
                    ArrayList points = new ArrayList();
                    ArrayList window = new ArrayList();
                    // Pitches are visited in ascending order, so points and window are built in a
                    // fixed order.
                    ArrayList rows = new ArrayList(info.usedPitches());
                    Collections.sort(rows);

                    for (Object rowObject : rows) {
                        Integer row = (Integer) rowObject;
                        int rowValue = row;

                        // All hits of one pitch in one grid cell collapse into a single note.
                        for (int group = 0; group < info.cells.size(); ++group) {
                            ArrayList notesInGroup = info.notesAt(rowValue, group);
                            if (!notesInGroup.isEmpty()) {
                                app.model.PlaybackState gridInfo = info.cells.get(group);
                                Note lane = new Note();
                                DrumMap.applyMidiNote(rowValue, lane);
                                byte pitch = lane.pitch;
                                // A pitch that the drum map leaves negative discards every hit in
                                // the cell as skipped.
                                if (pitch < 0) {
                                    merged[0] += notesInGroup.size();
                                } else {
                                    lane.pitch = (byte) DrumMap.nearestKitTom(pitch, track.drumToms);
                                    // The loudest velocity in the cell, at least 1, is stored in
                                    // state.line and later drives accents and ghost notes.
                                    int loudest = 1;

                                    for (Object noteObject : notesInGroup) {
                                        loudest = Math.max(loudest, ((NoteEvent) noteObject).velocity);
                                    }

                                    // All hits but one in the cell are counted as merged.
                                    merged[0] += notesInGroup.size() - 1;
                                    NoteState state = new NoteState();
                                    state.note = lane;
                                    state.line = loudest;
                                    state.startTick = clip.toLocal(gridInfo.first + clip.offset);
                                    state.endTick = gridInfo.second;
                                    // One or two hits set a dot count of 1 or 2. Three or more
                                    // choose a tuplet index from the spacing second/(hits-1): 480
                                    // with 3 hits gives 240, index 1; 240 with 4 hits gives 80,
                                    // index 2. Zero hits sets neither.
                                    int hits = info.countAt(rowValue, group);
                                    if (hits != 1 && hits != 2) {
                                        if (hits >= 3) {
                                            int type = gridInfo.second / (hits - 1);
                                            if (type >= 180) {
                                                state.tupletIndex = 1;
                                            } else if (type >= 90) {
                                                state.tupletIndex = 2;
                                            } else if (type >= 45) {
                                                state.tupletIndex = 0;
                                            } else {
                                                state.tupletIndex = 3;
                                            }
                                        }
                                    } else {
                                        state.dotCount = hits == 1 ? 1 : 2;
                                    }

                                    points.add(state);
                                    // Records pitch, cell start and state, so aftertouch can find
                                    // the hit it follows.
                                    window.add(new Object[]{row, Integer.valueOf(gridInfo.first), state});
                                }
                            }
                        }
                    }

                    // Strong polyphonic aftertouch marks the latest preceding hit of that key.
                    for (Object messageObject : clip.controls) {
                        MidiMessage msg = (MidiMessage) messageObject;
                        // Status high nibble 0xA0 is MIDI polyphonic key pressure. data1 is the
                        // key and data2 the pressure, and only pressure of 64 or more counts.
                        if ((msg.status & 0xf0) == 160 && msg.data2 >= 64) {
                            long tick = msg.tick - clip.offset;
                            long latest = -1L;
                            NoteState marked = null;

                            for (Object snapshotObject : window) {
                                Object[] snapshot = (Object[]) snapshotObject;
                                int bar = (Integer) snapshot[1];
                                if (((Integer) snapshot[0]).intValue() == msg.data1) {
                                    long barTick = bar;
                                    // The strict comparison keeps the earlier snapshot when two
                                    // hits of that key share a tick.
                                    if (barTick <= tick && barTick > latest) {
                                        marked = (NoteState) snapshot[2];
                                        latest = barTick;
                                    }
                                }
                            }

                            // Only cymbal-type hits take the grace flag; a match on any other type
                            // is ignored.
                            if (marked != null && DrumMap.isCymbalType(marked.note.pitch)) {
                                marked.note.grace = true;
                            }
                        }
                    }

                    for (Object pointObject : points) {
                        NoteState point = (NoteState) pointObject;
                        TempoMarker tempo = timeline.markerAt(point.startTick);
                        if (tempo != null) {
                            // Inside the timeline, a hit is placed only under the first marker for
                            // its bar, and its tick becomes relative to that marker.
                            if (firstMarkers.get(tempo.index) == tempo) {
                                point.staffIndex = tempo.index;
                                point.startTick -= tempo.position;
                                lastBarIndex = Math.max(lastBarIndex, point.staffIndex);
                                ref.add(point);
                                continue;
                            }
                        } else {
                            // Beyond the timeline end, bars of barTicks length are assumed.
                            // Example: 8 bars, barTicks 1920, end 15360, tick 19500 gives offset
                            // 4140, bar 8 + 2 = 10, tick 300. A hit with no marker before the end
                            // is skipped.
                            long startTick = point.startTick;
                            long timelineEnd = timeline.endTick;
                            if (startTick >= timelineEnd) {
                                long index = startTick - timelineEnd;
                                point.staffIndex = barCount + (int) (index / barTicks);
                                point.startTick = index % barTicks;
                                lastBarIndex = Math.max(lastBarIndex, point.staffIndex);
                                ref.add(point);
                                continue;
                            }
                        }

                        ++this.skippedNotes;
                    }

                    this.skippedNotes += merged[0];
                } else {
                    // Pitched path: no grid, each event inside the clip range becomes one note.
                    long clipStart = clip.offset;
                    long clipEnd = clip.length + clipStart;

                    for (Object eventObject : clip.events) {
                        NoteEvent event = (NoteEvent) eventObject;
                        long tick = event.tick;
                        if (tick >= clipStart && tick < clipEnd) {
                            int pitch = track.transposedPitch(event, clip);
                            long localTick = clip.toLocal(event.tick);
                            // Events whose transposed pitch or clip-local tick is negative fall
                            // through to the skipped count.
                            if (pitch >= 0 && localTick >= 0L) {
                                NoteState state = new NoteState();
                                state.voice = pitch - tuningOffset;
                                // Duration is cut at the clip end and kept at least 1. Example: an
                                // event at 900 lasting 600 in a clip ending at 1200 gets 300.
                                state.endTick = Math.max(1L, Math.min(event.duration, clipEnd - event.tick));
                                TempoMarker tempo = timeline.markerAt(localTick);
                                if (tempo != null) {
                                    if (firstMarkers.get(tempo.index) == tempo) {
                                        state.staffIndex = tempo.index;
                                        state.startTick = localTick - tempo.position;
                                        lastBarIndex = Math.max(lastBarIndex, state.staffIndex);
                                        ref.add(state);
                                        continue;
                                    }
                                } else {
                                    long timelineEnd = timeline.endTick;
                                    if (localTick >= timelineEnd) {
                                        long index = localTick - timelineEnd;
                                        state.staffIndex = barCount + (int) (index / barTicks);
                                        state.startTick = index % barTicks;
                                        lastBarIndex = Math.max(lastBarIndex, state.staffIndex);
                                        ref.add(state);
                                        continue;
                                    }
                                }
                            }

                            ++this.skippedNotes;
                        }
                    }
                }
            }

            if (!ref.isEmpty()) {
                // Example: last bar index 10 with 8 existing bars gives 11 bars in total and 3 to
                // add.
                int barTotal = lastBarIndex + 1;
                int rowLeft = barTotal - barCount;
                if (rowLeft > 0) {
                    // Every existing staff gets the same number of bars. Each one chains from the
                    // previous, so settings carry forward; they are only recorded here.
                    for (Object staffObject : song.tracks) {
                        Staff staff = (Staff) staffObject;
                        ArrayList added = new ArrayList();
                        Measure previous = staff.bars.isEmpty() ? null : (Measure) ListUtils.fromEnd(1, staff.bars);

                        for (int group = 0; group < rowLeft; ++group) {
                            previous = this.createBar(previous, staff, staff.bars.size() + group);
                            added.add(previous);
                        }

                        this.addedBars.put(staff, added);
                    }
                }

                // The key shift is the longest staff's index, or 0 under concert pitch, minus the
                // tuning offset. A non-zero shift respells key signatures.
                int pitch = this.song.useConcertPitch ? 0 : longest.index;
                int accidentals = pitch - tuningOffset;
                ArrayList trackGroup = new ArrayList();

                for (int staffNumber = 0; staffNumber < (sustainable ? 2 : 1); ++staffNumber) {
                    // Each new staff is built from the longest staff and then overridden. Its bars
                    // are emptied below, so no notes carry over.
                    Staff staff = new Staff(longest);
                    Mood clef = isDrum ? Mood.NEUTRAL : (sustainable ? (staffNumber == 0 ? Mood.G : Mood.F) : InstrumentTables.getClef(track.instrument));
                    // The accented flag marks the second, lower staff. Generated staves are routed
                    // by it later.
                    staff.accented = staffNumber == 1;
                    staff.tied = false;
                    staff.visible = true;
                    staff.stemsUp = false;
                    staff.clef = clef;
                    staff.instrument = track.instrument;
                    staff.label = track.name != null && track.name.length() > 0 ? track.name : InstrumentTables.getShortName(track.instrument);
                    staff.marking = InstrumentTables.getAbbreviation(track.instrument);
                    staff.index = sustainable ? 0 : InstrumentTables.getTuningOffsetB(track.instrument);
                    staff.transposition = track.sound;
                    staff.octave = 0;
                    staff.expression = 100;
                    staff.setSemitones(0);
                    staff.name = null;
                    staff.repeatCount = 1;
                    staff.setVelocity(track.volume);
                    staff.setDetune(track.pan);
                    staff.effects = EffectInsert.copyList(track.automation);
                    staff.setCount(track.gain);
                    // Only the first staff receives copies of the track's effect lanes.
                    staff.lyricLines = staffNumber == 0 ? AutomationLane.copyAll(track.effects) : new ArrayList();
                    KeySignature noAccidentals = KeySignature.NO_ACCIDENTALS;
                    if (isDrum) {
                        staff.setStringCount(track.drumToms);
                        staff.stemsUp = true;
                        staff.selected = true;
                        staff.keySignature = noAccidentals;
                    } else if (accidentals != 0) {
                        staff.keySignature = Localization.chooseKeySpelling(accidentals, longest.keySignature);
                    }

                    // Every bar loses its notes, auxiliary notes and ornaments and takes the new
                    // clef. Drums get no accidentals and pitched parts a respelled key.
                    for (Object barObject : staff.bars) {
                        Measure bar = (Measure) barObject;
                        bar.notes.clear();
                        bar.auxNotes.clear();
                        bar.ornaments = null;
                        bar.staffType = clef;
                        if (isDrum) {
                            bar.accidentals = noAccidentals;
                        } else if (accidentals != 0) {
                            bar.accidentals = Localization.chooseKeySpelling(accidentals, bar.getAccidentals());
                        }
                    }

                    // New staves receive the extra bars directly, unlike existing staves, which
                    // get them through addedBars when play runs.
                    for (int extra = 0; extra < rowLeft; ++extra) {
                        Measure bar = this.createBar((Measure) ListUtils.fromEnd(1, staff.bars), staff, staff.bars.size());
                        bar.notes.clear();
                        staff.bars.add(bar);
                    }

                    trackGroup.add(staff);
                }

                if (isDrum) {
                    Staff drumStaff = (Staff) trackGroup.get(0);

                    for (int barIndex = 0; barIndex < drumStaff.bars.size(); ++barIndex) {
                        Measure bar = drumStaff.bars.get(barIndex);
                        short barLength = bar.timeSignature.getTicks();
                        // 1920 ticks make a whole note, so 4/4 gives a 480 beat. Compound meters
                        // with a denominator of 8 or more group by three: 6/8 gives 720, while 3/8
                        // stays 240.
                        int beat = 1920 / Math.max(1, bar.timeSignature.denominator);
                        if (bar.timeSignature.denominator >= 8) {
                            int numerator = bar.timeSignature.numerator;
                            if (numerator > 3 && numerator % 3 == 0) {
                                beat *= 3;
                            }
                        }

                        // Hits are grouped by start tick; the low bit keeps secondary hits apart.
                        TreeMap byStart = new TreeMap();

                        for (Object pointObject : ref) {
                            NoteState point = (NoteState) pointObject;
                            if (point.staffIndex == barIndex) {
                                long startTick = point.startTick;
                                if (startTick >= 0L && startTick < barLength) {
                                    // Example: a bass hit and a snare hit at tick 480 get keys 961
                                    // and 960, so they land in separate buckets with the snare
                                    // first. Hits outside [0, barLength) are dropped.
                                    int key = (DrumMap.isBassType(point.note.pitch) ? 1 : 0) + (int) startTick * 2;
                                    List bucket = (List) byStart.get(key);
                                    if (bucket == null) {
                                        bucket = new ArrayList();
                                        byStart.put(key, bucket);
                                    }

                                    bucket.add(point);
                                }
                            }
                        }

                        ArrayList lanes = new ArrayList();
                        int barEnd = 0;

                        for (Object entryObject : byStart.entrySet()) {
                            Map.Entry entry = (Map.Entry) entryObject;
                            Lane line = new Lane();
                            int start = ((Integer) entry.getKey()).intValue() / 2;
                            line.index = start;
                            // Lane length runs to the next beat boundary, with at least 60.
                            // Example: beat 480 and start 500 give 460; start 470 gives 10, raised
                            // to 60.
                            line.channel = Math.max(60, (start / beat + 1) * beat - start);

                            for (Object pointObject : (List) entry.getValue()) {
                                NoteState point = (NoteState) pointObject;
                                // A lane is accented when any of its hits had a loudest velocity
                                // of 110 or more.
                                line.solo = line.solo || point.line >= 110;
                                // The lane takes the first non-zero dot count among its hits.
                                if (line.port == 0) {
                                    line.port = point.dotCount;
                                }

                                // The first hit with a tuplet index fills the lane's bank while it
                                // is still negative, and its cell length goes into velocity.
                                if (line.bank < 0) {
                                    int tuplet = point.tupletIndex;
                                    if (tuplet >= 0) {
                                        line.bank = tuplet;
                                        line.velocity = (int) point.endTick;
                                    }
                                }
                            }

                            for (Object pointObject : (List) entry.getValue()) {
                                NoteState point = (NoteState) pointObject;
                                Note note = point.note;
                                int velocity = point.line;
                                // Hits under 50 become tied ghost notes with velocity doubled, and
                                // accented lanes lose 20. Example: 40 becomes 80, then 60 when
                                // accented. The result is clamped to 1..127.
                                if (velocity < 50) {
                                    note.tied = true;
                                    velocity *= 2;
                                }

                                if (line.solo) {
                                    velocity -= 20;
                                }

                                note.setVelocity(Math.max(1, Math.min(127, velocity)));
                                line.events.add(note);
                            }

                            // barEnd is the furthest lane end, capped at the bar length.
                            barEnd = Math.max(barEnd, Math.min(barLength, line.index + line.channel));
                            lanes.add(line);
                        }

                        bar.notes.clear();
                        bar.auxNotes.clear();
                        RhythmArranger.layoutStrums(lanes, bar, barLength, barEnd);
                    }
                }

                // Defaults to step 7 when splitPitch is not among the 15 scale pitches. If several
                // match, the last one wins.
                int scaleIndex = 7;

                for (int index = 0; index < 15; ++index) {
                    if (ScoreBuilder2.scalePitches[index] == splitPitch) {
                        scaleIndex = index;
                    }
                }

                Staff firstStaff = (Staff) trackGroup.get(0);
                // Drum staves start at the end, so this loop never runs for them.
                int startBar = isDrum ? firstStaff.bars.size() : 0;
                int endBar;

                // Runs of bars sharing time and key signature are laid out together.
                for (; startBar < firstStaff.bars.size(); startBar = endBar) {
                    Measure first = firstStaff.bars.get(startBar);

                    for (endBar = startBar + 1; endBar < firstStaff.bars.size(); ++endBar) {
                        Measure next = firstStaff.bars.get(endBar);
                        if (next.timeSignature.numerator != first.timeSignature.numerator || next.timeSignature.denominator != first.timeSignature.denominator || next.getAccidentals() != first.getAccidentals()) {
                            break;
                        }
                    }

                    int split = sustainable ? scaleIndex : -1;
                    Staff group2 = (Staff) trackGroup.get(0);
                    Measure headBar = group2.bars.get(startBar);
                    // Ticks per bar come from the run's first bar, and the run total is bars times
                    // that. Example: 3 bars of 1920 give 5760.
                    long offSet = headBar.timeSignature.getTicks();
                    long totalOffSet = (endBar - startBar) * offSet;
                    ArrayList ephemeralPlacements = new ArrayList();

                    for (Object strumObject : ref) {
                        NoteState strum = (NoteState) strumObject;
                        int barIndex = strum.staffIndex;
                        if (barIndex >= startBar && barIndex < endBar) {
                            // The start is clamped into its bar and shifted by the bar's place in
                            // the run. Example: bar 5 of a run starting at 3 with tick 300 gives
                            // 300 + 2*1920 = 4140. Duration is cut at the run end.
                            long startTicks = Math.min(strum.startTick, offSet - 1L) + (barIndex - startBar) * offSet;
                            long maxTicks = Math.max(1L, Math.min(strum.endTick, totalOffSet - startTicks));
                            ChordOption startMarker = new ChordOption();
                            // Ticks become beats at 480 per beat, the unit ScoreBuilder2 is fed
                            // here.
                            startMarker.originalStart = startMarker.start = startTicks / 480.0F;
                            ChordEvent placement = new ChordEvent();
                            placement.pitch = Math.max(0, Math.min(127, strum.voice));
                            placement.duration = maxTicks / 480.0F;
                            startMarker.noteEvent = placement;
                            ephemeralPlacements.add(startMarker);
                        }
                    }

                    if (!ephemeralPlacements.isEmpty()) {
                        ephemeralPlacements.sort(new SortComparator(0));
                        RawNote rawNote = new RawNote();
                        rawNote.noteLength = noteWidth;
                        rawNote.splitKeyIndex = split;
                        RecordingArgs params = new RecordingArgs();
                        params.timeSignature = headBar.timeSignature;
                        params.key = headBar.getAccidentals();
                        params.clef = group2.clef;
                        params.minTicks = 60;
                        // Split staves are requested only for sustainable instruments, whose scale
                        // index is non-negative.
                        params.splitStaves = split >= 0;
                        ArrayList generatedStaves = new ScoreBuilder2(rawNote).buildScore(ephemeralPlacements, params).tracks;

                        for (Object generatedObject : generatedStaves) {
                            Staff stav3 = (Staff) generatedObject;
                            // A generated staff flagged accented goes to the second staff when
                            // there is one, otherwise everything goes to the first.
                            Staff stav2 = stav3.accented && trackGroup.size() > 1 ? (Staff) trackGroup.get(1) : (Staff) trackGroup.get(0);

                            // Generated bars past the run are dropped. Each target bar's notes are
                            // replaced by the generated chords, re-parented to it on layer 1.
                            for (int k = 0; k < stav3.bars.size(); ++k) {
                                int targetIndex = startBar + k;
                                if (targetIndex >= endBar) {
                                    break;
                                }

                                Measure sourceBar = stav3.bars.get(k);
                                Measure targetBar = stav2.bars.get(targetIndex);
                                targetBar.notes.clear();

                                for (Object chordObject : sourceBar.notes) {
                                    Chord chord = (Chord) chordObject;
                                    chord.bar = targetBar;
                                    chord.layer = 1;
                                    targetBar.notes.add(chord);
                                }
                            }
                        }
                    }
                }

                for (Object staffObject : trackGroup) {
                    for (Object barObject : ((Staff) staffObject).bars) {
                        Measure bar = (Measure) barObject;
                        // Bars that received nothing are filled with rests covering the full time
                        // signature.
                        if (bar.notes.isEmpty()) {
                            fillRests(bar, bar.timeSignature.getTicks());
                        }
                    }
                }

                this.newStaves = trackGroup;
                ArrayList staves = new ArrayList(song.tracks);
                // New staves go before the first tied staff, or at the end when no staff is tied;
                // they are not tied themselves.
                int insertAt = staves.size();

                for (int index = 0; index < staves.size(); ++index) {
                    if (((Staff) staves.get(index)).tied) {
                        insertAt = index;
                        break;
                    }
                }

                staves.addAll(insertAt, trackGroup);
                ArrayList visibleStaves = new ArrayList();

                // The alternate list holds the new staves plus the staves already in the saved
                // alternate list, or every staff when the score had none.
                for (Object staffObject : staves) {
                    Staff staff = (Staff) staffObject;
                    if (trackGroup.contains(staff)) {
                        visibleStaves.add(staff);
                    } else if (this.originalAux == null || this.originalAux.contains(staff)) {
                        visibleStaves.add(staff);
                    }
                }

                this.editedStaves = staves;
                this.editedAux = visibleStaves;
                this.editedTracks = Track.copyTracks(song.midiTracks);
                // Unless keepSource is set, the converted clip is removed. The whole track goes
                // when all clips were converted or none remain, which shifts the indices of later
                // tracks.
                if (!keepSource) {
                    if (clipIndex >= 0 && clipIndex < ((Track) this.editedTracks.get(trackIndex)).clips.size()) {
                        ((Track) this.editedTracks.get(trackIndex)).clips.remove(clipIndex);
                    }

                    if (clipIndex < 0 || ((Track) this.editedTracks.get(trackIndex)).clips.isEmpty()) {
                        this.editedTracks.remove(trackIndex);
                    }
                }
            }
        }
    }

    /**
     * Builds one rest-filled bar flagged as inserted. It copies clef, key, width, time signature
     * and measure length from prev, falling back to the staff or score when prev is null or lacks
     * a value.
     */
    public final Measure createBar(Measure prev, Staff staff, int position) {
        Measure bar = new Measure();
        bar.inserted = true;
        bar.staffType = prev != null ? prev.staffType : staff.clef;
        bar.accidentals = prev != null ? prev.getAccidentals() : staff.keySignature;
        bar.width = prev != null && prev.width > 0 ? prev.width : this.song.tempo;
        bar.timeSignature = prev != null && prev.timeSignature != null ? prev.timeSignature : this.song.timeSignature;
        bar.measureLength = prev != null && prev.measureLength != null ? prev.measureLength : Localization.computeRestSpan(bar.timeSignature);
        // With a pickup, the bar at position 1 takes the score's own time signature and rest span
        // instead of copying the bar before it.
        if (prev != null && this.song.hasPickup() && position == 1) {
            bar.timeSignature = this.song.timeSignature;
            bar.measureLength = Localization.computeRestSpan(bar.timeSignature);
        }

        fillRests(bar, bar.timeSignature.getTicks());
        return bar;
    }

    /**
     * Fills a bar with rests greedily, starting from the note value given by the time signature's
     * flag count, where value index i lasts 1920 >> i ticks. The first value repeats as often as
     * it fits; each smaller value is used at most once. Example: start index 2 and 1680 ticks give
     * three 480 rests and one 240. Any remainder below the smallest value stays unfilled.
     */
    public static void fillRests(Measure bar, int ticks) {
        int firstValue = bar.timeSignature.getFlagCount();
        NoteType[] values = NoteType.values();

        for (int valueIndex = firstValue; valueIndex < values.length && ticks > 0; ++valueIndex) {
            int unit = 1920 >> valueIndex;

            while (ticks >= unit && (valueIndex == firstValue || ticks < unit * 2)) {
                Chord rest = Chord.createRest();
                rest.noteValue = values[valueIndex];
                rest.layer = 1;
                rest.bar = bar;
                bar.notes.add(rest);
                ticks -= unit;
            }
        }
    }

    /**
     * A non-negative index selects that single clip, or nothing when it is out of range. A
     * negative index selects every unmuted clip that hasDuplicateName does not flag.
     */
    public static ArrayList selectVoices(int clipIndex, Track track) {
        ArrayList selected = new ArrayList();
        if (clipIndex >= 0) {
            if (clipIndex < track.clips.size()) {
                selected.add((Clip) track.clips.get(clipIndex));
            }
        } else {
            for (Object clipObject : track.clips) {
                Clip clip = (Clip) clipObject;
                if (!clip.muted && !track.hasDuplicateName(clip)) {
                    selected.add(clip);
                }
            }
        }

        return selected;
    }
}
