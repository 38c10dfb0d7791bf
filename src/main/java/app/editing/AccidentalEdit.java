/*
 * Builds an undoable step that harmonises one staff over a range of bars, either by adding notes
 * into its chords in place or by creating a new staff of harmony for a given instrument. For each
 * chord, buildNoteCandidates takes the highest sounding note and proposes steps and pitches from
 * the bar's active chord symbol, the key signature or an octave below it. applyAccidentals then
 * respells notes so that each sounds at its recorded pitch. The constructor computes the whole
 * result up front: in-place mode removes its notes and restores accidentals before returning, and
 * new-staff mode only builds the track lists to swap in. play and replay apply the stored result,
 * stop reverts it, and each then asks the callback to rebuild the layout.
 */
package app.editing;

import app.action.AbstractStep;
import app.edit.undo.SortComparator;
import app.misc.MiscUtils;
import app.model.Accidental;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.Mood;
import app.model.ImageTintHolder;
import app.model.Instrument;
import app.model.InstrumentTables;
import app.model.KeySignature;
import app.model.Measure;
import app.model.Note;
import app.model.NoteType;
import app.model.Ornament;
import app.model.PedalType;
import app.model.RhythmArranger;
import app.model.Score;
import music.Localization;
import app.model.Staff;
import app.ui3.ScoreLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AccidentalEdit extends AbstractStep {
    public final Score score;
    public final boolean selectionMode;
    /**
     * One entry per bar index, each a list of Object[] pairs of an Integer tick position and a
     * ChordSymbol; buildNoteCandidates takes the last pair in list order whose position is at or
     * before the chord.
     */
    public final ArrayList keySignatures;
    /**
     * Zero with concert pitch, else the source staff's index; it is subtracted from chord-symbol
     * pitches before they are compared with notes, passed to keyStep as its offset, and in
     * new-staff mode it is the starting value of effectiveTransposeShift.
     */
    public final int transposeOffset;
    /**
     * In-place mode only: the accidental of every note in the range before notes were added; the
     * constructor and stop write these back.
     */
    public HashMap originalAccidentals;
    /**
     * In-place mode only: the accidental of every note after respelling, added notes included;
     * play writes these back after re-adding the notes.
     */
    public HashMap restoredAccidentals;
    /**
     * Chords that received notes in place, parallel by index to editedNoteAccidentals, whose entry
     * i is the list of notes added to chord i.
     */
    public ArrayList editedNotes;
    public ArrayList editedNoteAccidentals;
    /**
     * In-place mode counts chords that received new notes; new-staff mode counts chords rebuilt
     * from a non-null candidate list.
     */
    public final int changeCount;
    /**
     * Track lists from before and after inserting the new staff; the linked pair stays null when
     * the score has no altTracks.
     */
    public ArrayList originalStaves;
    public ArrayList originalLinkedStaves;
    public ArrayList newStaves;
    public ArrayList newLinkedStaves;

    /**
     * Candidates for every bar in range are built before any chord is changed, so notes added to
     * one bar never feed the search in another. startBar and endBar are clamped to the staff's
     * bars; if the clamped start exceeds the end, no bar is touched.
     */
    public AccidentalEdit(
            ScoreLayout layout,
            Score score,
            Staff sourceStaff,
            int strategy,
            int startBar,
            int endBar,
            boolean isInPlace,
            Instrument instrument) {
        super(layout);
        selectionMode = isInPlace;
        this.score = score;
        keySignatures = RhythmArranger.collectChordSymbols(score);
        int scoreOffset;
        if (score.useConcertPitch)
            scoreOffset = 0;
        else
            scoreOffset = sourceStaff.index;
        transposeOffset = scoreOffset;
        // For example, bars 0..9 with startBar -3 and endBar 20 give a range of 0..9.
        int effectiveStart = Math.max(0, startBar);
        int effectiveEnd =
                Math.min(
                        sourceStaff.bars.size() - 1,
                        endBar);
        // Every added note starts with Accidental.NONE; applyAccidentals later gives it one only
        // when its step alone does not sound the candidate pitch.
        Accidental accidental =
                Accidental.NONE;
        if (selectionMode) {
            // These locals are copied into the fields just before removeEdits, which reads the
            // fields, so that order must hold.
            ArrayList editedNotes = new ArrayList();
            ArrayList editedNoteAccidentals = new ArrayList();
            originalAccidentals = new HashMap();
            restoredAccidentals = new HashMap();
            // The holder carries the previous chord and its candidates from bar to bar, so a slur
            // across a barline can reuse them.
            ImageTintHolder holder =
                    new ImageTintHolder(9);
            ArrayList candidateSets = new ArrayList();
            for (int index = effectiveStart; index <= effectiveEnd; index++) {
                Measure bar = sourceStaff.bars.get(index);
                candidateSets.add(
                        buildNoteCandidates(bar, index, strategy, holder));
            }
            int changedNoteCount =
                    0;
            for (int index = effectiveStart; index <= effectiveEnd; index++) {
                Measure bar = sourceStaff.bars.get(index);
                ArrayList candidates = (ArrayList) candidateSets.get(index - effectiveStart);
                HashMap resolvedPitches =
                        new HashMap();
                boolean barChanged = false;
                // Record, before any addition, each note's accidental and the pitch it sounds with
                // inherited accidentals; these are the pitches the respelling must preserve.
                for (Chord chord : (List<Chord>) bar.notes) {
                    if (!chord.isRest()) {
                        ArrayList notes = chord.notes;
                        int j = 0;
                        for (int n = notes.size(); j < n; ) {
                            Note note = (Note) notes.get(j++);
                            originalAccidentals.put(note, note.accidental);
                            resolvedPitches.put(note, AccidentalEdit.computePitch(note, bar));
                        }
                    }
                }
                // buildNoteCandidates adds exactly one entry per chord, null for rests, grace
                // chords and empty results, so chordIndex addresses the same chord in both lists.
                for (int chordIndex = 0;
                     chordIndex < bar.notes.size() && chordIndex < candidates.size();
                     chordIndex++) {
                    ArrayList chordCandidates = (ArrayList) candidates.get(chordIndex);
                    if (chordCandidates != null) {
                        Chord chord = bar.notes.get(chordIndex);
                        ArrayList addedNotes = new ArrayList();
                        for (Iterator iterator = chordCandidates.iterator();
                             iterator.hasNext(); ) {
                            PitchCandidate candidate = (PitchCandidate)
                                    iterator.next();
                            // A candidate is skipped when the chord already has a note on its
                            // staff step, whatever that note's accidental.
                            boolean alreadyExists =
                                    false;
                            for (Note note : (List<Note>) chord.notes) {
                                if (alreadyExists
                                        || note.pitch == candidate.step)
                                    alreadyExists = true;
                            }
                            if (!alreadyExists) {
                                Note note = new Note();
                                note.pitch = (byte) candidate.step;
                                note.accidental = accidental;
                                addedNotes.add(note);
                                // The added note must sound at the candidate's pitch, not merely
                                // sit on its step.
                                resolvedPitches.put(note, candidate.pitch);
                            }
                        }
                        if (!addedNotes.isEmpty()) {
                            chord.notes.addAll(addedNotes);
                            editedNotes.add(chord);
                            editedNoteAccidentals.add(addedNotes);
                            changedNoteCount++;
                            barChanged = true;
                        }
                    }
                }
                // New notes can alter which accidentals are inherited later in the bar, so every
                // note of a changed bar is checked against its recorded pitch.
                if (barChanged)
                    AccidentalEdit.applyAccidentals(bar, resolvedPitches);
                // Snapshot after respelling; play restores exactly this state.
                for (Chord chord : (List<Chord>) bar.notes) {
                    if (!chord.isRest()) {
                        ArrayList notes = chord.notes;
                        int k = 0;
                        for (int n = notes.size(); k < n; ) {
                            Note note = (Note) notes.get(k++);
                            restoredAccidentals.put(note, note.accidental);
                        }
                    }
                }
            }
            this.editedNotes = editedNotes;
            this.editedNoteAccidentals = editedNoteAccidentals;
            changeCount = changedNoteCount;
            // The score is put back as it was, so only play makes the edit visible.
            removeEdits();
            AccidentalEdit.restoreAccidentals(originalAccidentals);
            return;
        }
        // New-staff mode: the copy is rewritten bar by bar and later inserted after the source
        // staff.
        Staff newStaff =
                new Staff(sourceStaff);
        newStaff.accented = false;
        newStaff.tied = false;
        newStaff.visible = true;
        newStaff.stemsUp = false;
        int sourceConcertOffset;
        if (score.useConcertPitch)
            sourceConcertOffset = 0;
        else
            sourceConcertOffset = InstrumentTables.getTuningOffsetB(instrument);
        int sourceTransposeOffset;
        if (score.useConcertPitch)
            sourceTransposeOffset = 0;
        else
            sourceTransposeOffset = InstrumentTables.getTuningOffsetA(sourceStaff.instrument);
        int instrumentTransposeOffset;
        if (score.useConcertPitch)
            instrumentTransposeOffset = 0;
        else
            instrumentTransposeOffset = InstrumentTables.getTuningOffsetA(instrument);
        // effectiveTransposeShift moves sounding pitches and key spellings; tuningDelta moves
        // staff steps between the two instruments' getTuningOffsetA values.
        int effectiveTransposeShift = transposeOffset - sourceConcertOffset;
        int tuningDelta =
                sourceTransposeOffset - instrumentTransposeOffset;
        // && binds tighter than ||: the clef is kept for the same instrument, or when the source
        // instrument is not sustainable and the new instrument's clef already matches the staff
        // clef.
        boolean keepStaffClef = instrument ==
                        sourceStaff.instrument
                || !InstrumentTables.isSustainable(sourceStaff.instrument)
                && InstrumentTables.getClef(
                        instrument)
                == sourceStaff.clef;
        Mood newClef;
        if (keepStaffClef)
            newClef = sourceStaff.clef;
        else
            newClef = InstrumentTables.getClef(instrument);
        ImageTintHolder holder =
                new ImageTintHolder(9);
        ArrayList candidateSets = new ArrayList();
        int minPitchDiff =
                Integer.MAX_VALUE;
        int maxPitchDiff =
                Integer.MIN_VALUE;
        // Each bar is read from the source staff at the same index, so the copy must have as many
        // bars as the source.
        int index = 0;
        for (int n = newStaff.bars.size(); index < n; index++) {
            Measure sourceBar = sourceStaff.bars.get(index);
            // Clearing the holder stops slurred-candidate reuse from reaching across bars outside
            // the range.
            if (index < effectiveStart || index > effectiveEnd) {
                candidateSets.add(null);
                holder.owner = null;
                holder.extra = null;
            } else {
                ArrayList candidates = buildNoteCandidates(sourceBar, index, strategy, holder);
                candidateSets.add(candidates);
                Mood clef = sourceBar.staffType;
                // Zero when the clef is kept; otherwise the step offset that keeps a pitch in
                // place when moving from the bar's clef to the new clef.
                int clefDelta =
                        AccidentalEdit.pitchDistance(
                                clef, keepStaffClef ? clef : newClef);
                int j = 0;
                for (int sz = candidates.size(); j < sz; ) {
                    ArrayList l = (ArrayList) candidates.get(j++);
                    if (l != null) {
                        int k = 0;
                        for (int sz2 = l.size(); k < sz2; k++) {
                            PitchCandidate pitchCandidate = (PitchCandidate)
                                    l.get(k);
                            minPitchDiff =
                                    Math.min(minPitchDiff, pitchCandidate.step + tuningDelta + clefDelta);
                            maxPitchDiff =
                                    Math.max(maxPitchDiff, pitchCandidate.step + tuningDelta + clefDelta);
                        }
                    }
                }
            }
        }
        // shift by whole octaves so the new notes fit into the staff steps 0..28
        int octave = 0;
        // Worked cases: min 10 and max 32 give octave -1, so steps become 3..25; min -4 and max 20
        // give octave 1, so steps become 3..27. With min 3 and max 33 neither loop moves, and the
        // per-note wrap below folds the top notes down.
        if (minPitchDiff <= maxPitchDiff) {
            for (; 7 * octave + maxPitchDiff > 28 &&
                           7 * (octave - 1) + minPitchDiff >= 0; ) octave--;
            for (; 7 * octave + minPitchDiff < 0 &&
                           7 * (octave + 1) + maxPitchDiff <= 28; ) octave++;
        }
        int modifiedChordCount =
                0;
        for (int barIndex = 0; barIndex < newStaff.bars.size(); barIndex++) {
            Measure targetBar = newStaff.bars.get(barIndex);
            Measure sourceBar = sourceStaff.bars.get(barIndex);
            // Annotations that belong to the source chords are cleared, since the chords now hold
            // different notes.
            if (targetBar.auxNotes != null) targetBar.auxNotes.clear();
            targetBar.ornaments =
                    null;
            Mood barClefChoice;
            if (keepStaffClef)
                barClefChoice = targetBar.staffType;
            else
                barClefChoice = newClef;
            int pitchDelta =
                    AccidentalEdit.pitchDistance(sourceBar.staffType, barClefChoice);
            // The bar's key signature is respelled only when the shift is non-zero; otherwise the
            // copy keeps the one it already has.
            if (effectiveTransposeShift != 0)
                targetBar.accidentals = Localization.chooseKeySpelling(
                        effectiveTransposeShift,
                        sourceBar.getAccidentals());
            targetBar.staffType = barClefChoice;
            if (candidateSets.get(barIndex) != null) {
                ArrayList barCandidates = (ArrayList) candidateSets.get(barIndex);
                HashMap resolvedPitches =
                        new HashMap();
                ArrayList rewrittenChords = new ArrayList();
                for (int chordIndex = 0;
                     chordIndex < targetBar.notes.size() && chordIndex < barCandidates.size();
                     chordIndex++) {
                    Chord targetChord = targetBar.notes.get(chordIndex);
                    // Grace chords are not collected into rewrittenChords, so the bar loses them,
                    // as well as any chord past the end of the candidate list.
                    if (!targetChord.grace) {
                        ArrayList targetNotes = targetChord.notes;
                        targetChord.lyrics = new ArrayList();
                        targetChord.extras = null;
                        targetChord.comment = null;
                        targetChord.pedal =
                                PedalType.PEDAL_NONE;
                        targetChord.ornament =
                                Ornament.ORNAMENT_NONE;
                        targetChord.graceNotes = new ArrayList();
                        targetNotes.clear();
                        // A chord with no candidates gets one note with step 50 and loses its
                        // slur, so reuse-related ties do not continue from it.
                        if (barCandidates.get(chordIndex) == null) {
                            Note note = new Note();
                            note.pitch = 50;
                            targetNotes.add(note);
                            targetChord.slurred = false;
                        } else {
                            modifiedChordCount++;
                            for (Iterator it2 = ((ArrayList) barCandidates.get(chordIndex)).iterator();
                                 it2.hasNext();
                            ) {
                                PitchCandidate candidate = (PitchCandidate)
                                        it2.next();
                                // Example: step 10, tuningDelta 1, pitchDelta 0 and octave -1 give
                                // step 4, and the pitch is lowered 12 plus the transpose shift.
                                int baseStep = candidate.step + tuningDelta +
                                        pitchDelta;
                                int shiftedStep = octave * 7 + baseStep;
                                int shiftedPitch = octave * 12 + candidate.pitch + effectiveTransposeShift;
                                // Each note is then folded into steps 0..28 on its own, moving 7
                                // steps and 12 semitones together so its pitch class is kept.
                                while (
                                        shiftedStep > 28) {
                                    shiftedStep -= 7;
                                    shiftedPitch -= 12;
                                }
                                while (
                                        shiftedStep < 0) {
                                    shiftedStep += 7;
                                    shiftedPitch += 12;
                                }
                                // Two candidates landing on one step after shifting keep only the
                                // first.
                                boolean alreadyExists = false;
                                Iterator noteIt = targetNotes.iterator();
                                while (noteIt.hasNext()) {
                                    Note note2 = (Note) noteIt.next();
                                    if (alreadyExists || note2.pitch == shiftedStep)
                                        alreadyExists = true;
                                }
                                if (!alreadyExists) {
                                    Note note2 = new Note();
                                    note2.pitch = (byte) shiftedStep;
                                    note2.accidental = accidental;
                                    targetNotes.add(note2);
                                    resolvedPitches.put(note2, shiftedPitch);
                                }
                            }
                            Collections.sort(
                                    targetNotes, new SortComparator(
                                            2));
                        }
                        rewrittenChords.add(targetChord);
                    }
                }
                // The bar now holds only the rebuilt non-grace chords, in their original order.
                targetBar.notes.clear();
                targetBar.notes.addAll(rewrittenChords);
                // New notes were given only a pitch, so their accidentals are derived here from
                // the bar's clef, key and earlier notes.
                AccidentalEdit.applyAccidentals(targetBar, resolvedPitches);
            } else {
                // bars outside the range are filled with rests
                targetBar.notes.clear();
                // Example: 1440 ticks and a flag count of 2 start with duration 1920 >> 2 = 480,
                // giving three rests; leftover ticks fall through to successively halved values.
                int remainingTicks = targetBar.timeSignature.getTicks();
                byte minimumNoteValue = targetBar.timeSignature.getFlagCount();
                NoteType[] noteValues = NoteType.values();
                int currentIndex = minimumNoteValue;
                for (int dur = 0;
                     currentIndex < noteValues.length && remainingTicks > 0;
                     currentIndex++) {
                    dur =
                            1920 >> currentIndex;
                    while (remainingTicks >= dur) {
                        // Past the first value the loop stops adding rests once twice the current
                        // duration still fits.
                        if (currentIndex != minimumNoteValue &&
                                remainingTicks >= dur * 2)
                            break;
                        Chord rest = Chord.createRest();
                        rest.noteValue = noteValues[currentIndex];
                        // Each rest belongs to this bar and sits in layer 1.
                        rest.layer = 1;
                        rest.bar = targetBar;
                        targetBar.notes.add(rest);
                        remainingTicks -= dur;
                    }
                }
            }
        }
        changeCount = modifiedChordCount;
        newStaff.clef = newClef;
        if (effectiveTransposeShift != 0)
            newStaff.keySignature = Localization.chooseKeySpelling(
                    effectiveTransposeShift,
                    sourceStaff.keySignature);
        newStaff.instrument = instrument;
        newStaff.label = InstrumentTables.getShortName(
                instrument);
        newStaff.marking = InstrumentTables.getAbbreviation(
                instrument);
        newStaff.transposition = 0;
        newStaff.octave = 0;
        newStaff.expression = 100;
        // index is the field transposeOffset reads from a source staff; here it takes the
        // instrument's getTuningOffsetB value, or 0 with concert pitch.
        newStaff.index = sourceConcertOffset;
        // Copies taken before insertion are what stop swaps back in.
        originalStaves = new ArrayList(score.tracks);
        if (score.altTracks != null)
            originalLinkedStaves =
                    new ArrayList(score.altTracks);
        else originalLinkedStaves = null;
        ArrayList allStaves =
                new ArrayList(score.tracks);
        // The new staff goes after the source and after any following run of staves that are
        // accented and not tied. Example: with tracks [S, A accented, B not accented], k reaches 2
        // and the staff is inserted before B. If the source is absent, indexOf gives -1 and k
        // starts at 0.
        int k = allStaves.indexOf(sourceStaff);
        while (true) {
            ++k;
            if (k >= allStaves.size() || !((Staff) allStaves.get(k)).accented ||
                    ((Staff) allStaves.get(k)).tied) {
                allStaves.add(k, newStaff);
                // The new linked list keeps the order of allStaves and holds the new staff plus
                // every staff that was already linked.
                if (originalLinkedStaves != null) {
                    ArrayList linkedStaves = new ArrayList();
                    Iterator it3 = allStaves.iterator();
                    while (it3.hasNext()) {
                        Staff staff = (Staff) it3.next();
                        if (staff == newStaff || originalLinkedStaves.contains(staff))
                            linkedStaves.add(staff);
                    }
                    this.newLinkedStaves = linkedStaves;
                } else this.newLinkedStaves = null;
                this.newStaves = allStaves;
                return;
            }
        }
    }

    /**
     * Writes each stored accidental back onto its note; notes not in the map keep their current
     * accidental.
     */
    public static void restoreAccidentals(HashMap original) {
        Iterator entrys = original.entrySet().iterator();
        while (entrys.hasNext()) {
            Map.Entry entry = (Map.Entry) entrys.next();
            ((Note) entry.getKey()).accidental =
                    (Accidental) entry.getValue();
        }
    }

    /**
     * Returns the pitch within one semitone of the natural at targetStep whose pitch class is in
     * pitchClasses, preferring an exact match, or -1 when none is that close. pitchClasses may
     * hold any integers, since each is reduced modulo 12.
     */
    public static int findNearestPitch(
            int targetStep, Mood clef, ArrayList pitchClasses) {
        Note candidateNote = new Note();
        candidateNote.pitch = (byte) targetStep;
        candidateNote.accidental =
                Accidental.NATURAL;
        int target =
                candidateNote.midiPitch(clef);
        int bestPitch = -1;
        int bestDistance = 99;
        Iterator it = pitchClasses.iterator();
        while (it.hasNext()) {
            int pitchClass = ((Integer) it.next()).intValue();
            // Signed distance from target to the class, folded to -5..6. Example: target 65 and
            // class 4 give (-61 % 12 + 12) % 12 = 11, which becomes -1, so 64 is a match.
            int rawDiff = (((pitchClass - target) % 12) + 12) % 12;
            int bestRawDiff;
            if (rawDiff <= 6)
                bestRawDiff = rawDiff;
            else bestRawDiff = rawDiff - 12;
            // On equal distances the earlier class in the list wins, because the test is strictly
            // smaller.
            if (Math.abs(bestRawDiff) <= 1 &&
                    Math.abs(bestRawDiff) < bestDistance) {
                bestPitch = target + bestRawDiff;
                bestDistance = Math.abs(bestRawDiff);
            }
        }
        return bestPitch;
    }

    /**
     * The staff step that spells a pitch found a semitone from the step's natural: the next step
     * toward it when the key signature gives that step the pitch (B, not C flat, in G major), or
     * when it holds the chord's letter for the tone, counted from its root as the staff is written
     * (G sharp, not A flat, of E7 in C major).
     */
    static int keyStep(int step, int pitch, Mood clef, KeySignature key, ChordSymbol chord, int offset) {
        Note natural = new Note();
        natural.pitch = (byte) step;
        natural.accidental = Accidental.NATURAL;
        // next is one step toward the pitch: a found pitch below the natural gives step - 1, above
        // gives step + 1.
        int next = step + Integer.signum(pitch - natural.midiPitch(clef));
        Note neighbour = new Note();
        neighbour.pitch = (byte) next;
        neighbour.accidental = Accidental.NONE;
        // The neighbour is read with the key signature's accidental, so it sounds what the key
        // gives that step.
        MiscUtils.applyKeyAccidental(neighbour, Localization.getKeyDegrees(key), Localization.getKeyAccidentalType(key));
        if (next >= 0 && neighbour.midiPitch(clef) == pitch) {
            return next;
        }
        if (chord != null && next >= 0) {
            // letters maps a semitone interval to a letter offset (4 semitones to 2 letters);
            // letterOfNatural maps a natural's pitch class to a letter index 0..6.
            int[] letters = {0, 1, 1, 2, 2, 3, 4, 4, 4, 5, 6, 6}, letterOfNatural = {0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6};
            // With a bass step the root is read from index 1 of pitches(), otherwise from index 0,
            // then moved by the offset.
            int root = chord.pitches().get(chord.bassStep != null ? 1 : 0) - offset;
            // The wanted letter is the root's letter, moved by the offset and by the interval from
            // root to pitch; for example an interval of 4 semitones with offset 0 adds 2 letters.
            int letter = (chord.rootStepIndex() + letters[((-offset) % 12 + 12) % 12] + letters[((pitch - root) % 12 + 12) % 12]) % 7;
            neighbour.accidental = Accidental.NATURAL;
            if (letterOfNatural[neighbour.midiPitch(clef) % 12] == letter) {
                return next;
            }
        }
        return step;
    }

    /**
     * Collects staves that are neither tied nor drum and hold at least one chord that is neither a
     * rest nor a grace chord; the scan of a staff stops at its first such chord.
     */
    public static ArrayList findStavesWithNotes(
            Score score) {
        ArrayList staves = new ArrayList();
        Iterator staffIterator = score.tracks.iterator();
        while (staffIterator.hasNext()) {
            Staff staff = (Staff) staffIterator.next();
            if (staff.tied ||
                    staff.instrument == Instrument.DRUM)
                continue;
            boolean hasNotes = false;
            Iterator barIterator = staff.bars.iterator();
            while (barIterator.hasNext()) {
                Measure bar = (Measure) barIterator.next();
                Iterator chordIterator = bar.notes.iterator();
                while (chordIterator.hasNext()) {
                    Chord chord = (Chord) chordIterator.next();
                    if (!chord.isRest() && !chord.grace) {
                        hasNotes = true;
                        break;
                    }
                }
                if (hasNotes) break;
            }
            if (hasNotes)
                staves.add(staff);
        }
        return staves;
    }

    /**
     * Steps to add to a staff step in the left clef to reach the step that sounds the same natural
     * pitch in the right clef; 0 when the clefs are equal or no step in 0..28 matches.
     */
    public static int pitchDistance(Mood leftReference, Mood rightReference) {
        if (leftReference == rightReference) return 0;
        Note referenceNote = new Note();
        referenceNote.pitch = 14;
        Accidental accidental = referenceNote.accidental = Accidental.NATURAL;
        int referencePitch = referenceNote.midiPitch(leftReference);

        // Only diffs from -14 to 14 can pass the range test, and the search goes from most
        // negative upward, so the first match wins.
        for (int diff = -28; diff <= 28; ++diff) {
            int pitch = diff + 14;
            if (pitch >= 0 && pitch <= 28) {
                Note candidateNote = new Note();
                candidateNote.pitch = (byte) pitch;
                candidateNote.accidental = accidental;
                if (candidateNote.midiPitch(rightReference) == referencePitch) {
                    return diff;
                }
            }
        }

        return 0;
    }

    /**
     * Gives the note's sounding pitch with the accidental it inherits in the bar, then restores
     * the note's own accidental so the note is unchanged.
     */
    public static int computePitch(Note note, Measure bar) {
        Accidental backup = note.accidental;
        MiscUtils.applyInheritedAccidental(note, bar);
        int pitch = note.midiPitch(bar.staffType);
        note.accidental = backup;
        return pitch;
    }

    /**
     * Notes that already sound their mapped pitch, or have no entry, are left as they are.
     */
    public static void applyAccidentals(
            Measure bar, HashMap resolvedPitches) {
        Iterator chordIterator = bar.notes.iterator();
        while (chordIterator.hasNext()) {
            Chord chord = (Chord) chordIterator.next();
            if (chord.isRest())
                continue;

            Iterator noteIterator = chord.notes.iterator();
            while (noteIterator.hasNext()) {
                Note note = (Note) noteIterator.next();
                Integer targetPitch = (Integer) resolvedPitches.get(note);
                if (targetPitch != null && computePitch(note, bar) != targetPitch) {
                    // respell the note so that it sounds at the stored pitch
                    note.accidental = Accidental.NATURAL;
                    // Example: a target of 61 over a natural sounding 60 gives delta 1 and SHARP;
                    // a target of 58 gives delta -2 and DOUBLE_FLAT.
                    int delta = targetPitch - note.midiPitch(bar.staffType);
                    switch (delta) {
                        case -2:
                            note.accidental = Accidental.DOUBLE_FLAT;
                            break;
                        case -1:
                            note.accidental = Accidental.FLAT;
                            break;
                        case 1:
                            note.accidental = Accidental.SHARP;
                            break;
                        case 2:
                            note.accidental = Accidental.DOUBLE_SHARP;
                            break;
                        // Delta 0 keeps the explicit NATURAL, which cancels a key or inherited
                        // accidental; larger deltas also keep NATURAL.
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expects to follow construction or stop: in-place mode appends the added notes again, so two
     * plays in a row would add them twice.
     */
    @Override
    public final void play() {
        if (selectionMode) {
            for (int i = 0; i < editedNotes.size(); ++i) {
                ((Chord) editedNotes.get(i)).notes.addAll((Collection) editedNoteAccidentals.get(i));
            }

            restoreAccidentals(restoredAccidentals);
        } else {
            score.tracks.clear();
            score.tracks.addAll(newStaves);
            if (newLinkedStaves != null && score.altTracks != null) {
                score.altTracks.clear();
                score.altTracks.addAll(newLinkedStaves);
            }

            // Inserting a staff may leave bar counts uneven across tracks, so the score is given a
            // chance to extend bars.
            Localization.expandBarsIfNeeded(score);
        }

        if (callback != null) {
            // Only a change of the track list needs measure offsets rebuilt; in-place edits keep
            // bar structure.
            if (!selectionMode && callback.activity != null) {
                callback.activity.rebuildMeasureOffsets();
            }

            callback.rebuildLayout();
        }
    }

    @Override
    public final void replay() {
        play();
    }

    /**
     * Inverse of play: removes the added notes and restores the prior accidentals, or swaps the
     * saved track lists back.
     */
    @Override
    public final void stop() {
        if (selectionMode) {
            removeEdits();
            restoreAccidentals(originalAccidentals);
        } else {
            score.tracks.clear();
            score.tracks.addAll(originalStaves);
            if (originalLinkedStaves != null && score.altTracks != null) {
                score.altTracks.clear();
                score.altTracks.addAll(originalLinkedStaves);
            }
        }

        if (callback != null) {
            if (!selectionMode && callback.activity != null) {
                callback.activity.rebuildMeasureOffsets();
            }

            callback.rebuildLayout();
        }
    }

    /**
     * Returns one entry per chord of the bar: a list of PitchCandidate to add, or null. Strategy 3
     * takes the octave below, 2 takes two chord tones below, 1 takes a third or sixth above, and
     * any other value takes a third or sixth below. The holder carries the previous chord, its
     * candidates and its top pitch between calls.
     */
    public final ArrayList buildNoteCandidates(Measure bar, int barIndex, int strategy, ImageTintHolder holder) {
        ArrayList candidateLists = new ArrayList();
        // Tick position of the current chord, advanced by every non-grace chord, rests included,
        // to find the active chord symbol.
        int beatPosition = 0;

        for (Iterator chordIterator = bar.notes.iterator(); chordIterator.hasNext(); ) {
            Chord chord = (Chord) chordIterator.next();
            ArrayList notes = chord.notes;
            if (!chord.grace && !chord.isRest() && !notes.isEmpty()) {
                // the highest sounding note of the chord is the reference
                Note bestNote = (Note) notes.get(0);
                int bestPitch = computePitch(bestNote, bar);
                for (Iterator noteIterator = notes.iterator(); noteIterator.hasNext(); ) {
                    Note note = (Note) noteIterator.next();
                    int notePitch = computePitch(note, bar);
                    if (notePitch > bestPitch) {
                        bestPitch = notePitch;
                        bestNote = note;
                    }
                }

                // a note slurred from the previous one on the same pitch reuses its candidates
                Chord previousChord = (Chord) holder.extra;
                List chosenCandidates;
                // Candidates are recomputed unless the previous chord is slurred, had non-empty
                // candidates and had the same top pitch; the reused list object is then shared.
                if (previousChord == null || !previousChord.slurred
                        || (chosenCandidates = (List) holder.owner) == null
                        || holder.mode != bestPitch) {
                    int currentPitch = bestNote.pitch;
                    Mood staffClef = bar.staffType;
                    KeySignature keySignature = bar.getAccidentals();
                    ArrayList keys;
                    ChordSymbol activeSymbol = null;
                    // keys stays null when the bar has no chord-symbol entry or no symbol has
                    // started by this tick, which sends strategies 1 and 2 to their key-signature
                    // fallbacks.
                    if (barIndex >= this.keySignatures.size()) {
                        keys = null;
                    } else {

                        for (Iterator symbolIterator = ((List) this.keySignatures.get(barIndex)).iterator();
                             symbolIterator.hasNext(); ) {
                            Object[] entry = (Object[]) symbolIterator.next();
                            if ((Integer) entry[0] <= beatPosition) {
                                activeSymbol = (ChordSymbol) entry[1];
                            }
                        }

                        if (activeSymbol == null) {
                            keys = null;
                        } else {
                            keys = new ArrayList();
                            ArrayList symbolPitches = activeSymbol.pitches();
                            for (Iterator pitchIterator = symbolPitches.iterator(); pitchIterator.hasNext(); ) {
                                int symbolPitch = (Integer) pitchIterator.next();
                                // Adding 24 keeps the value non-negative, since % 12 of any int
                                // lies in -11..11.
                                keys.add(((symbolPitch - transposeOffset) % 12 + 24) % 12);
                            }
                        }
                    }
                    ArrayList candidate = new ArrayList();

                    candidateSearch:
                    {
                        // Example: a top note on step 10 at pitch 64 yields step 3 at pitch 52;
                        // nothing is added when the step would be negative.
                        if (strategy == 3) {
                            int lowerStep = currentPitch - 7;
                            if (lowerStep >= 0) {
                                candidate.add(new PitchCandidate(lowerStep, bestPitch - 12));
                            }
                        } else if (strategy == 2) {
                            // Searches the seven steps below the top note for up to two chord
                            // tones, each at least 3 semitones under it and of a pitch class not
                            // used yet, the top's own class included.
                            if (keys != null) {
                                HashSet usedPitchClasses = new HashSet();
                                usedPitchClasses.add((bestPitch % 12 + 12) % 12);
                                for (int searchStep = currentPitch - 1;
                                     searchStep >= Math.max(0, currentPitch - 7) && candidate.size() < 2;
                                     --searchStep) {
                                    int candidateTarget = findNearestPitch(searchStep, staffClef, keys);
                                    if (candidateTarget >= 0 && candidateTarget <= bestPitch - 3) {
                                        int pitchClass = (candidateTarget % 12 + 12) % 12;
                                        if (!usedPitchClasses.contains(pitchClass)) {
                                            usedPitchClasses.add(pitchClass);
                                            // keyStep may move the step by one so the found pitch
                                            // is spelled by the key or the chord's letter.
                                            candidate.add(new PitchCandidate(keyStep(searchStep, candidateTarget, staffClef, keySignature, activeSymbol, transposeOffset), candidateTarget));
                                        }
                                    }
                                }
                            }

                            // Fewer than two chord tones discards the partial result and uses the
                            // diatonic notes 2 and 4 steps below in the key; for a top step of 10
                            // that is steps 8 and 6.
                            if (candidate.size() < 2) {
                                candidate.clear();
                                int[] fallbackOffsets = new int[]{2, 4};

                                for (int i = 0; i < fallbackOffsets.length; ++i) {
                                    int fifthsStep = currentPitch - fallbackOffsets[i];
                                    if (fifthsStep >= 0) {
                                        Note note1 = new Note();
                                        note1.pitch = (byte) fifthsStep;
                                        note1.accidental = Accidental.NONE;
                                        MiscUtils.applyKeyAccidental(note1, Localization.getKeyDegrees(keySignature), Localization.getKeyAccidentalType(keySignature));
                                        int fifthsPitch = note1.midiPitch(staffClef);
                                        candidate.add(new PitchCandidate(fifthsStep, fifthsPitch));
                                    }
                                }
                            }
                        } else {
                            // Only strategy 1 goes upward; every other value that reaches here
                            // goes down.
                            int direction;
                            if (strategy == 1) {
                                direction = 1;
                            } else {
                                direction = -1;
                            }

                            if (keys != null) {
                                // a third or a sixth away that fits the active chord symbol
                                int[] intervalSteps = new int[]{2, 5};

                                for (int intervalIndex = 0; intervalIndex < intervalSteps.length; ++intervalIndex) {
                                    int intervalStep = intervalSteps[intervalIndex];
                                    int targetStep = direction * intervalStep + currentPitch;
                                    if (targetStep >= 0 && targetStep <= 28) {
                                        int scaleTarget = findNearestPitch(targetStep, staffClef, keys);
                                        if (scaleTarget >= 0) {
                                            int scaleInterval = (scaleTarget - bestPitch) * direction;
                                            // The found tone must form a third (3 or 4 semitones)
                                            // for the 2-step target or a sixth (8 or 9 semitones)
                                            // for the 5-step one. Example: top 64 going down, step
                                            // 2 below with C, E and G in keys, finds 60, an
                                            // interval of 4, so it is taken.
                                            if (intervalStep == 2 && (scaleInterval == 3 || scaleInterval == 4) || intervalStep != 2 && (scaleInterval == 8 || scaleInterval == 9)) {
                                                candidate.add(new PitchCandidate(targetStep, scaleTarget));
                                                // The first accepted interval ends the search,
                                                // skipping the key-signature fallback.
                                                break candidateSearch;
                                            }
                                        }
                                    }
                                }
                            }

                            // Fallback: the diatonic third in the direction, using the key
                            // signature's accidental, when the step stays in 0..28.
                            int fallbackStep = direction * 2 + currentPitch;
                            if (fallbackStep >= 0 && fallbackStep <= 28) {
                                Note fallbackNote = new Note();
                                fallbackNote.pitch = (byte) fallbackStep;
                                fallbackNote.accidental = Accidental.NONE;
                                MiscUtils.applyKeyAccidental(fallbackNote, Localization.getKeyDegrees(keySignature), Localization.getKeyAccidentalType(keySignature));
                                int fallbackTarget = fallbackNote.midiPitch(staffClef);
                                candidate.add(new PitchCandidate(fallbackStep, fallbackTarget));
                            }
                        }
                    }
                    chosenCandidates = candidate;
                }

                // An empty result is stored as null, so callers treat it like a rest.
                candidateLists.add(chosenCandidates.isEmpty() ? null : chosenCandidates);
                holder.owner = chosenCandidates.isEmpty() ? null : chosenCandidates;
                holder.extra = chord;
                holder.mode = bestPitch;
                beatPosition += chord.getDurationTicks();
            } else {
                // Grace chords leave the holder and tick position untouched, so a slur reuse check
                // looks past them; other chords here clear the held candidates.
                candidateLists.add(null);
                if (!chord.grace) {
                    beatPosition += chord.getDurationTicks();
                    holder.extra = chord;
                    holder.owner = null;
                }
            }
        }

        return candidateLists;
    }

    /**
     * Removes each recorded list of added notes from its chord, undoing the additions without
     * touching accidentals.
     */
    public final void removeEdits() {
        for (int i = 0; i < editedNotes.size(); ++i) {
            ((Chord) editedNotes.get(i)).notes.removeAll((Collection) editedNoteAccidentals.get(i));
        }

    }
}
