/*
 * Undoable edit that turns chosen tied staves into ordinary visible staves. play picks the split
 * tracks that are tied and whose part name is in allowedNames, saves what it will change, copies
 * the first staff's dynamics onto them, moves untied tracks ahead of tied ones, splits treble
 * string staves into a treble and a new bass staff, and trims or drops the accompaniment. stop
 * reads only the fields play filled, so it must follow play; both end by running finishAction and
 * rebuilding the layout when there is one.
 */
package app.edit.undo;

import app.model.Accidental;
import app.model.Measure;
import app.model.Chord;
import app.model.Mood;
import app.model.DynamicsLevel;
import app.model.Instrument;
import app.model.Note;
import app.model.RhythmArranger;
import app.model.Score;
import app.model.SongSettings;
import app.model.Staff;

import app.misc.MiscUtils;

import app.ui3.ScoreLayout;

import app.ui4.EditorActionRunnable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public final class RespellUndo
extends BaseEdit {
    /**
     * Order of song.tracks before play; stop restores it, which also removes the bass staves play
     * inserted.
     */
    public ArrayList originalTracks;
    /**
     * Staves play unties, in split-track order.
     */
    public ArrayList untiedStaves;
    public ArrayList savedVisible;
    public ArrayList savedVelocities;
    public ArrayList savedAltTracks;
    /**
     * Accompaniment and chord volume from before play; stop puts both back.
     */
    public SongSettings savedAccompaniment;
    public int savedChordVolume;
    /**
     * Paired by index with oldDynamics: each chord whose dynamics play changed, and the level it
     * had before.
     */
    public ArrayList changedNotes;
    public ArrayList oldDynamics;
    public ArrayList splitStaves;
    public ArrayList savedBars;
    /**
     * Part names whose tied staves get untied and whose accompaniment instruments get dropped.
     */
    public final ArrayList allowedNames;
    public final EditorActionRunnable finishAction;

    public RespellUndo(ScoreLayout scoreLayout, Score score, ArrayList allowedNames, EditorActionRunnable finishAction) {
        super(scoreLayout, score);
        this.allowedNames = allowedNames;
        this.finishAction = finishAction;
    }

    /**
     * Clears slurred on any non-grace chord that is the last one in the bars or is followed by a
     * rest. Grace chords are skipped, so a chord's next chord is the next non-grace one. Example:
     * slurred A, rest, slurred B as the final chord leaves both A and B unslurred.
     */
    public static void clearTieStarts(List<Measure> list) {
        ArrayList<Chord> chords = new ArrayList<Chord>();
        for (Measure bar : list) {
            for (Chord chord : (List<Chord>)bar.notes) {
                if (chord.grace) continue;
                chords.add(chord);
            }
        }
        for (int i = 0; i < chords.size(); ++i) {
            Chord chord = chords.get(i);
            if (!chord.slurred) continue;
            if (i == chords.size() - 1 || chords.get(i + 1).isRest()) {
                chord.slurred = false;
            }
        }
    }

    // Re-spells the notes so that they keep the pitch recorded in the map under the given clef
    public static void restoreAccidentals(List<Measure> list, Mood clef, IdentityHashMap<Note, Integer> recordedPitches) {
        // Any clef but G uses the F table; the table gives, per note position, the pitch that
        // offset 0, a natural, stands for.
        int[] clefPitches = clef == Mood.G ? Note.G_CLEF_PITCHES : Note.F_CLEF_PITCHES;
        for (Measure bar : list) {
            for (Chord chord : (List<Chord>)bar.notes) {
                if (chord.grace || chord.isRest()) continue;
                ArrayList notes = chord.notes;
                for (int i = 0; i < notes.size(); ++i) {
                    Note note = (Note)notes.get(i);
                    Integer recordedPitch = recordedPitches.get(note);
                    if (recordedPitch == null) continue;
                    Accidental accidental = note.accidental;
                    // The accidental in force from the bar is applied only to compute the sounding
                    // pitch, then the note's own accidental is put back.
                    MiscUtils.applyInheritedAccidental(note, bar);
                    int soundingPitch = note.midiPitch(clef);
                    note.accidental = accidental;
                    // A note that already sounds at its recorded pitch keeps its spelling.
                    if (soundingPitch == recordedPitch) continue;
                    int offset = recordedPitch - clefPitches[note.pitch];
                    // Offsets 0, 1, -1 and 2 map to natural, sharp, flat and double sharp; every
                    // other offset becomes double flat. Example: recorded 61 against a table pitch
                    // of 60 gives offset 1, a sharp.
                    note.accidental = offset == 0 ? Accidental.NATURAL : (offset == 1 ? Accidental.SHARP : (offset == -1 ? Accidental.FLAT : (offset == 2 ? Accidental.DOUBLE_SHARP : Accidental.DOUBLE_FLAT)));
                }
            }
        }
    }

    @Override
    public final void play() {
        this.untiedStaves = new ArrayList();
        ArrayList<Staff> splitTracks = this.song.getSplitTracks();
        for (int i = 0; i < splitTracks.size(); ++i) {
            Staff staff = splitTracks.get(i);
            // Untied staves get a null name and are skipped, so only tied staves with an allowed
            // part name qualify.
            String string = staff.tied ? RhythmArranger.partName(staff.instrument) : null;
            if (string == null || !this.allowedNames.contains(string)) continue;
            this.untiedStaves.add(staff);
        }
        // True when every split track qualifies; then the accompaniment is dropped as a whole
        // rather than trimmed.
        boolean allSelected = this.untiedStaves.size() == this.song.getSplitTracks().size();
        // Copies of the lists, so the reordering below leaves the saved order as it was.
        this.originalTracks = new ArrayList(this.song.tracks);
        this.savedAltTracks = new ArrayList(this.song.altTracks);
        this.savedAccompaniment = this.song.accompaniment;
        this.savedChordVolume = this.song.chordVolume;
        this.savedVisible = new ArrayList();
        this.savedVelocities = new ArrayList();
        // savedVisible and savedVelocities are indexed like untiedStaves, and stop restores them by
        // that index.
        for (int i = 0; i < this.untiedStaves.size(); ++i) {
            Staff staff = (Staff)this.untiedStaves.get(i);
            this.savedVisible.add(staff.visible);
            this.savedVelocities.add(staff.velocity);
        }
        // Each untied staff takes the volume the song reports for it as its velocity; the old
        // value is already saved.
        for (int i = 0; i < this.untiedStaves.size(); ++i) {
            Staff staff = (Staff)this.untiedStaves.get(i);
            int n = this.song.trackVolume(staff);
            staff.setVelocity(n);
        }
        this.changedNotes = new ArrayList();
        this.oldDynamics = new ArrayList();
        Staff firstStaff = !this.song.tracks.isEmpty() ? this.song.tracks.get(0) : null;
        // Dynamics are copied only from a first staff that exists and is not tied.
        if (firstStaff != null && !firstStaff.tied) {
            // bar index, tick offset and dynamics ordinal of every marking in the first staff
            ArrayList<int[]> marks = new ArrayList<int[]>();
            for (int barIndex = 0; barIndex < firstStaff.bars.size(); ++barIndex) {
                Measure bar = firstStaff.bars.get(barIndex);
                int offset = 0;
                for (Chord chord : (List<Chord>)bar.notes) {
                    if (chord.grace) continue;
                    if (chord.dynamics != DynamicsLevel.DYNAMICS_NONE) {
                        marks.add(new int[]{barIndex, offset, chord.dynamics.ordinal()});
                    }
                    // Only non-grace durations advance the offset, so each mark records the tick
                    // where its chord starts.
                    offset += chord.getDurationTicks();
                }
            }
            for (Staff staff : (List<Staff>)this.untiedStaves) {
                boolean strings = staff.instrument == Instrument.STRINGS || staff.instrument == Instrument.VIOLIN;
                // Each mark goes on the first non-grace chord starting at or after its tick in the
                // same bar; bars past this staff's end and marks past a bar's last chord are
                // skipped. Example: a mark at tick 480 over chords of 240 ticks lands on the third
                // chord.
                for (int[] mark : marks) {
                    int barIndex = mark[0];
                    if (barIndex >= staff.bars.size()) continue;
                    Measure bar = staff.bars.get(barIndex);
                    int target = mark[1];
                    int offset = 0;
                    Chord found = null;
                    for (Chord chord : (List<Chord>)bar.notes) {
                        if (chord.grace) continue;
                        if (offset >= target) {
                            found = chord;
                            break;
                        }
                        offset += chord.getDurationTicks();
                    }
                    if (found == null) continue;
                    DynamicsLevel level = DynamicsLevel.values()[mark[2]];
                    // string parts are marked one level softer
                    if (strings && level.ordinal() > 1) {
                        level = DynamicsLevel.values()[level.ordinal() - 1];
                    }
                    // Only real changes are recorded, so stop undoes exactly these.
                    if (found.dynamics == level) continue;
                    this.changedNotes.add(found);
                    this.oldDynamics.add(found.dynamics);
                    found.dynamics = level;
                }
                if (!strings) continue;
                // give the first sounding chord a piano marking unless a marking already applies to it
                for (int barIndex = 0; barIndex < staff.bars.size(); ++barIndex) {
                    Measure bar = staff.bars.get(barIndex);
                    int offset = 0;
                    Chord first = null;
                    for (Chord chord : (List<Chord>)bar.notes) {
                        if (!chord.grace && !chord.isRest()) {
                            first = chord;
                            break;
                        }
                        if (chord.grace) continue;
                        // offset ends at the start tick of the bar's first sounding chord.
                        offset += chord.getDurationTicks();
                    }
                    if (first == null) continue;
                    boolean marked = false;
                    for (int[] mark : marks) {
                        // A mark counts when it lies in an earlier bar, or in this bar at or
                        // before the first chord's tick. Example: with the first chord at bar 2
                        // tick 0, a mark in bar 1 counts and one at bar 2 tick 240 does not.
                        if (!marked && mark[0] >= barIndex && (mark[0] != barIndex || mark[1] > offset)) continue;
                        marked = true;
                    }
                    if (!marked) {
                        DynamicsLevel dynamics = first.dynamics;
                        // Only a chord with no dynamics of its own receives P.
                        if (dynamics == DynamicsLevel.DYNAMICS_NONE) {
                            if (dynamics == DynamicsLevel.P) break;
                            this.changedNotes.add(first);
                            this.oldDynamics.add(first.dynamics);
                            first.dynamics = DynamicsLevel.P;
                        }
                    }
                    // Only the first bar with a sounding chord is considered.
                    break;
                }
            }
        }
        for (Staff staff : (List<Staff>)this.untiedStaves) {
            staff.tied = false;
            staff.visible = true;
        }
        // Untied staves now come first, in their old relative order, followed by the still-tied
        // ones.
        ArrayList reordered = new ArrayList();
        for (Staff staff : (List<Staff>)this.originalTracks) {
            if (staff.tied) continue;
            reordered.add(staff);
        }
        for (Staff staff : (List<Staff>)this.originalTracks) {
            if (!staff.tied) continue;
            reordered.add(staff);
        }
        this.song.tracks.clear();
        this.song.tracks.addAll(reordered);
        ArrayList kept = new ArrayList(this.savedAltTracks);
        kept.addAll(this.untiedStaves);
        // altTracks becomes its old members plus the untied staves, ordered as in the new track
        // list.
        this.setAltTracksInOrder(kept);
        this.splitStaves = new ArrayList();
        this.savedBars = new ArrayList();
        // split treble string staves: notes below 60 move to a new bass staff inserted right after
        for (Staff staff : (List<Staff>)this.untiedStaves) {
            // Only unaccented treble STRINGS staves are split, and one already followed by an
            // accented STRINGS staff, as a split leaves it, is skipped.
            if (staff.instrument != Instrument.STRINGS || staff.clef != Mood.G || staff.accented) continue;
            int next = this.song.tracks.indexOf(staff) + 1;
            if (next < this.song.tracks.size() && this.song.tracks.get(next).instrument == Instrument.STRINGS && this.song.tracks.get(next).accented) continue;
            // The loop below reads bass.bars bar for bar, chord for chord and note for note in
            // step with the treble copies, so this copy must match staff.bars in shape.
            Staff bass = new Staff(staff);
            bass.clef = Mood.F;
            bass.accented = true;
            bass.tied = false;
            bass.visible = true;
            ArrayList trebleBars = new ArrayList();
            // staff.bars itself is not edited here. It is kept in savedBars for stop, and the
            // staff gets this new list.
            for (Measure bar : (List<Measure>)staff.bars) {
                trebleBars.add(new Measure(bar));
            }
            // Each treble note's sounding pitch under the G clef with its bar's accidentals in
            // force, keyed by identity so equal notes stay distinct.
            IdentityHashMap<Note, Integer> pitches = new IdentityHashMap<Note, Integer>();
            for (Measure bar : (List<Measure>)trebleBars) {
                for (Chord chord : (List<Chord>)bar.notes) {
                    if (chord.grace || chord.isRest()) continue;
                    ArrayList notes = chord.notes;
                    for (int i = 0; i < notes.size(); ++i) {
                        Note note = (Note)notes.get(i);
                        Accidental accidental = note.accidental;
                        MiscUtils.applyInheritedAccidental(note, bar);
                        int pitch = note.midiPitch(Mood.G);
                        note.accidental = accidental;
                        pitches.put(note, pitch);
                    }
                }
            }
            for (int b = 0; b < trebleBars.size(); ++b) {
                Measure trebleBar = (Measure)trebleBars.get(b);
                Measure bassBar = bass.bars.get(b);
                bassBar.staffType = Mood.F;
                bassBar.auxNotes.clear();
                for (int c = 0; c < trebleBar.notes.size(); ++c) {
                    Chord trebleChord = trebleBar.notes.get(c);
                    Chord bassChord = bassBar.notes.get(c);
                    boolean grace = trebleChord.grace;
                    ArrayList trebleNotes = trebleChord.notes;
                    if (grace || trebleChord.isRest()) continue;
                    // Walks backwards so index removal never shifts a note not yet visited. A note
                    // below 60 leaves the treble chord while its bass twin stays with pitch raised
                    // by 14; otherwise the bass twin is removed. Example: a note at 55 survives
                    // only in bass, one at 64 only in treble.
                    for (int n = trebleNotes.size() - 1; n >= 0; --n) {
                        Note trebleNote = (Note)trebleNotes.get(n);
                        Note bassNote = (Note)bassChord.notes.get(n);
                        Integer pitch = pitches.get(trebleNote);
                        if (pitch.intValue() < 60) {
                            trebleNotes.remove(n);
                            bassNote.pitch += 14;
                            // The bass note takes the treble note's recorded pitch so
                            // restoreAccidentals can respell it under the F clef.
                            pitches.put(bassNote, pitch);
                        } else {
                            bassChord.notes.remove(n);
                        }
                    }
                    // A chord emptied by the split gets a new Note built from 50 and loses its
                    // slurred mark, so neither half is left with an empty chord.
                    if (trebleNotes.isEmpty()) {
                        trebleNotes.add(new Note((byte)50));
                        trebleChord.slurred = false;
                    }
                    if (bassChord.notes.isEmpty()) {
                        bassChord.notes.add(new Note((byte)50));
                        bassChord.slurred = false;
                    }
                }
            }
            // Both halves are respelled to keep their recorded pitches under their new clefs, then
            // slurs that now precede a rest or the end are cleared.
            RespellUndo.restoreAccidentals(trebleBars, Mood.G, pitches);
            RespellUndo.restoreAccidentals(bass.bars, Mood.F, pitches);
            RespellUndo.clearTieStarts(trebleBars);
            RespellUndo.clearTieStarts(bass.bars);
            // splitStaves and savedBars are paired by index, and stop puts the original bar
            // lists back.
            this.splitStaves.add(staff);
            this.savedBars.add(staff.bars);
            staff.bars = trebleBars;
            ArrayList tracks = this.song.tracks;
            // The bass staff goes right after the treble one in tracks and, when the treble staff
            // is in altTracks, right after it there as well.
            tracks.add(tracks.indexOf(staff) + 1, bass);
            int altIndex = this.song.altTracks.indexOf(staff);
            if (altIndex < 0) continue;
            this.song.altTracks.add(altIndex + 1, bass);
        }
        // Chord volume drops to 0 only when the song also reports notes without a chord.
        if (allSelected) {
            this.song.accompaniment = null;
            if (this.song.hasNotesWithoutChord()) {
                this.song.setChordVolume(0);
            }
        } else if (this.savedAccompaniment != null) {
            // savedAccompaniment itself is not modified, because stop reinstates it. Only the copy loses
            // the allowed instrument names.
            SongSettings songSettings = new SongSettings(this.savedAccompaniment);
            // Keeps, in order, the accompaniment's instruments whose names are not in
            // allowedNames.
            ArrayList remaining = new ArrayList();
            ArrayList instruments = this.savedAccompaniment.instruments;
            for (int i = 0; i < instruments.size(); ++i) {
                String string = (String)instruments.get(i);
                if (this.allowedNames.contains(string)) continue;
                remaining.add(string);
            }
            songSettings.instruments = new ArrayList<String>(remaining);
            this.song.accompaniment = songSettings;
        }
        this.finishAction.run();
        if (this.layout != null) {
            this.layout.rebuildLayout();
        }
    }

    @Override
    public final void stop() {
        // Reverse order matters: two marks can land on the same chord, and undoing the later
        // change first leaves the value from before play.
        for (int i = this.changedNotes.size() - 1; i >= 0; --i) {
            ((Chord)this.changedNotes.get(i)).dynamics = (DynamicsLevel)this.oldDynamics.get(i);
        }
        // Each split staff gets back its original bar list, discarding the treble copies.
        for (int i = 0; i < this.splitStaves.size(); ++i) {
            ((Staff)this.splitStaves.get(i)).bars = (List)this.savedBars.get(i);
        }
        // Each untied staff is tied again and regains its saved visibility and velocity.
        for (int i = 0; i < this.untiedStaves.size(); ++i) {
            Staff staff = (Staff)this.untiedStaves.get(i);
            staff.tied = true;
            staff.visible = (Boolean)this.savedVisible.get(i);
            staff.setVelocity((Integer)this.savedVelocities.get(i));
        }
        // Restoring the saved order also removes the inserted bass staves. setAltTracksInOrder then
        // drops them from altTracks.
        this.song.tracks.clear();
        this.song.tracks.addAll(this.originalTracks);
        this.setAltTracksInOrder(this.savedAltTracks);
        this.song.accompaniment = this.savedAccompaniment;
        // Restores the saved value even when play set it to 0.
        this.song.setChordVolume(this.savedChordVolume);
        this.finishAction.run();
        if (this.layout != null) {
            this.layout.rebuildLayout();
        }
    }

    // Keeps in altTracks those tracks of the given list, in the order of the score's tracks
    public final void setAltTracksInOrder(ArrayList tracks) {
        ArrayList kept = new ArrayList();
        for (Staff staff : (List<Staff>)this.song.tracks) {
            // Entries of the given list that are absent from song.tracks are left out.
            if (!tracks.contains(staff)) continue;
            kept.add(staff);
        }
        this.song.altTracks.clear();
        this.song.altTracks.addAll(kept);
    }
}
