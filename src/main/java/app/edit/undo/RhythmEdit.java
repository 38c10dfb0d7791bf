/*
 * Changes the time signature of a measure range in every staff and restores it on undo. The
 * constructor snapshots, per staff and per measure, a MeasureTemplate plus the measure's note and
 * aux note list objects, together with the song-level length, timeline style and pickup and
 * concert pitch settings. play compares tick lengths. With equal lengths it relabels the measures.
 * With a longer exact multiple it merges groups of measures, or relabels them when swing marks or
 * a remainder block the merge. In every other case it splits each measure's chords into new-length
 * measures and pads the staves to equal counts. stop rebuilds every staff from the snapshot by
 * track index, so it expects the same tracks, in the same order, as at construction.
 */
package app.edit.undo;

import app.model.Chord;
import app.model.Duration;
import app.model.Measure;
import app.model.MeasureTemplate;
import app.model.NoteType;
import music.Localization;
import app.model.Score;
import app.model.Staff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Undoable change of the time signature of the measures from startIndex to endIndex.
 */
public final class RhythmEdit extends BaseEdit {
    /**
     * First measure index of the range, inclusive. Together with hadPickup it also decides whether
     * the song-level length and timeline change.
     */
    public final int startIndex;
    /**
     * Last measure index, inclusive. play clamps it per staff to that staff's last measure, but
     * the split branch walks the unclamped range.
     */
    public final int endIndex;

    /**
     * The song's time signature before the edit, and the one being applied.
     */
    public final Duration savedLength, newLength;
    /**
     * The song's format style before the edit, and the one derived from newLength by
     * Localization.computeRestSpan. Every measure play creates gets newTimeline as its
     * measureLength.
     */
    public final Duration savedTimeline, newTimeline;
    /**
     * Pickup and concert pitch settings saved for stop, which writes them back whatever the range
     * was.
     */
    public final Duration savedPickupTimeSignature;
    public final boolean savedUsePickupMeasure, savedUseConcertPitch;

    /**
     * One list per staff, in track order, holding a MeasureTemplate for each measure; stop
     * rebuilds the measures from these.
     */
    public final ArrayList measureTemplates;
    /**
     * Per staff and per measure, the measure's notes list object itself rather than a copy. The
     * relabel paths in play hand these same objects to the new measures, and chords changed in
     * place there also change here.
     */
    public final ArrayList savedNoteLists;
    /**
     * Like savedNoteLists, but for each measure's auxNotes.
     */
    public final ArrayList savedAuxNoteLists;

    /**
     * Whether the song had a pickup at construction; play and stop both branch on it for the
     * song-level length.
     */
    public final boolean hadPickup;

    public RhythmEdit(Score song, Duration newLength, int startIndex, int endIndex) {
        // No layout callback is passed, so the inherited layout is null for this edit. The
        // snapshot below is taken here, so the edit must be built before play changes the song.
        super(null, song);

        savedLength = song.timeSignature;
        this.newLength = newLength;
        savedTimeline = song.format.style;
        // Computed once, so play always applies and stop always restores the same pair of timeline
        // values.
        newTimeline = Localization.computeRestSpan(newLength);
        savedUsePickupMeasure = song.usePickupMeasure;
        savedPickupTimeSignature = song.pickupTimeSignature;
        hadPickup = song.hasPickup();
        savedUseConcertPitch = song.useConcertPitch;
        this.startIndex = startIndex;
        this.endIndex = endIndex;

        measureTemplates = new ArrayList();
        savedNoteLists = new ArrayList();
        savedAuxNoteLists = new ArrayList();

        ArrayList staves = song.tracks;
        // Tracks are walked in list order; stop pairs staff ii with the ii-th saved lists, relying
        // on this order.
        for (Object obj : staves) {
            Staff staff = (Staff) obj;

            ArrayList locTemplates = new ArrayList();
            ArrayList noteLists = new ArrayList();
            ArrayList auxNoteLists = new ArrayList();

            List measures = staff.bars;
            for (Object item : measures) {
                Measure m = (Measure) item;
                // The template captures the measure's other fields; the chords are kept through
                // the list references saved next to it.
                locTemplates.add(new MeasureTemplate(m));
                noteLists.add(m.notes);
                auxNoteLists.add(m.auxNotes);
            }
            measureTemplates.add(locTemplates);
            savedNoteLists.add(noteLists);
            savedAuxNoteLists.add(auxNoteLists);
        }
    }

    @Override
    public final void play() {
        Score theSong = this.song;

        // Lengths are compared in ticks: len1 comes from the time signature in force at the first
        // measure of the range, and len2 from the new length.
        int leftMeasure = startIndex;
        Duration oldLen = theSong.timeSignatureAt(leftMeasure);
        short len1 = oldLen.getTicks();
        short len2 = newLength.getTicks();

        // Any swing mark in the song lets the split branch keep a measure that would otherwise
        // produce no pieces, and also widens which staves get padded.
        boolean specialSwing = !theSong.swingMeasureIndices().isEmpty();

        // set when a measure in the range differs in length from the first one
        boolean expand = false;
        ArrayList staves = theSong.tracks;
        for (Object obj : staves) {
            Staff staff = (Staff) obj;

            List measures = staff.bars;
            // Checks every staff over the range; a staff shorter than the range stops at its end.
            for (int k = leftMeasure; k <= endIndex; k++) {
                if (k >= measures.size())
                    break;

                Measure measure = (Measure) measures.get(k);
                short lenX = measure.timeSignature.getTicks();
                // Example: a range of measures at 960 ticks with one at 720 sets expand, which
                // always sends play to the split branch below, whatever len2 is.
                if (lenX != len1)
                    expand = true;
            }
        }

        Duration span1 = newTimeline;

        // Example with len1 = 960: len2 = 960 relabels, len2 = 1920 tries to merge, and len2 = 480
        // goes to the split branch. A mixed range also goes to the split branch, even when len2 is
        // larger.
        if (!expand && len2 >= len1) {
            if (len1 == len2) {
                staves = theSong.tracks;
                int jMax = staves.size();
                for (int j = 0; j < jMax; j++) {
                    Staff staff = (Staff) staves.get(j);
                    // A staff with no measure at leftMeasure is left unchanged.
                    if (staff.bars.size() <= leftMeasure)
                        continue; // safety

                    // clamp to the staff's last measure
                    int rightMeasure = Math.min(endIndex,
                                                staff.bars.size() - 1);
                    int B1 = leftMeasure;
                    int B2 = rightMeasure;

                    // The prefix and suffix are subList views of the current bars. They are copied
                    // into nuMeas before staff.bars is reassigned, so they are read while still
                    // valid.
                    List measBeforeSmall = null;
                    if (B1 > 0 && staff.bars.size() > 0) {
                        int beforeCount = Math.min(B1, staff.bars.size());
                        measBeforeSmall = staff.bars.subList(0, beforeCount);
                    }

                    List measAfterSmall = null;
                    if (B2 < (staff.bars.size() - 1)) {
                        measAfterSmall = staff.bars.subList(B2 + 1,
                                staff.bars.size());
                    }

                    ArrayList measSmall = new ArrayList();

                    List lists = staff.bars;
                    for (int h = B1; h <= B2; h++) {
                        Measure measOld = (Measure) lists.get(h);

                        // Each measure becomes a new Measure with copied fields and the new
                        // length, but it keeps the old measure's note and aux note lists, which
                        // the snapshot holds too.
                        Measure measNew = new Measure();
                        measSmall.add(measNew);
                        Measure.copyFields(measNew, measOld);
                        measNew.timeSignature = newLength;
                        measNew.measureLength = span1;
                        measNew.notes = measOld.notes; // preserve original
                        measNew.auxNotes = measOld.auxNotes;
                    }

                    ArrayList nuMeas = new ArrayList();
                    if (measBeforeSmall != null) {
                        nuMeas.addAll(measBeforeSmall);
                    }

                    nuMeas.addAll(measSmall);

                    if (measAfterSmall != null) {
                        nuMeas.addAll(measAfterSmall);
                    }

                    // The staff now points at a fresh list; the previous list object still holds
                    // the original measures.
                    staff.bars = nuMeas;
                }
            }
            else {
                // measures can only be merged if every swing mark in the range starts a group

                boolean canMerge = len2 % len1 == 0;

                if (canMerge) {
                    int ratio = len2 / len1;

                    ArrayList array = theSong.swingMeasureIndices();
                    int ig;
                    int tg;

                    for (ig = 0, tg = array.size(); ig < tg; ig++) {
                        int index = ((Integer) array.get(ig)).intValue();

                        // A swing mark after the range's first measure must lie a multiple of
                        // ratio past leftMeasure. With ratio 3 and leftMeasure 4, marks at 7 or 10
                        // allow the merge and a mark at 8 blocks it; a mark on leftMeasure itself
                        // is never checked.
                        if (index > leftMeasure && index <= endIndex) {
                            if (((index - leftMeasure) % ratio) != 0) {
                                canMerge = false;
                            }
                        }
                    }
                }

                staves = theSong.tracks;

                int jMax = staves.size();
                for (int j = 0; j < jMax; j++) {
                    Staff staff = (Staff) staves.get(j);
                    if (staff.bars.size() <= leftMeasure)
                        continue; // safety

                    // clamp to the staff's last measure
                    int rightMeasure = Math.min(endIndex,
                            staff.bars.size() - 1);
                    int B1 = leftMeasure;
                    int B2 = rightMeasure;

                    List measBeforeSmall = null;
                    if (B1 > 0 && staff.bars.size() > 0) {
                        final int beforeCount = Math.min(B1, staff.bars.size());
                        measBeforeSmall = staff.bars.subList(0, beforeCount);
                    }
                    // View of the range in the current bars, read before staff.bars is replaced.
                    List measSmall = staff.bars.subList(B1, B2 + 1);

                    List measAfterSmall = null;

                    if (B2 < (staff.bars.size() - 1)) {
                        measAfterSmall = staff.bars.subList(B2 + 1,
                                staff.bars.size());
                    }

                    ArrayList nuMeas = new ArrayList();
                    if (canMerge) {
                        int blockSizeBars = len2 / len1;

                        // Rounds up, so a shorter tail still forms a measure. For example, 5 old
                        // measures with blockSizeBars 2 give 3 groups, and the last one holds a
                        // single old measure.
                        int groupCount = (measSmall.size()
                                + blockSizeBars - 1) / blockSizeBars;

                        for (int h = 0; h < groupCount; h++) {
                            Measure bigMeas = new Measure();
                            nuMeas.add(bigMeas);
                            bigMeas.timeSignature = newLength;
                            bigMeas.measureLength = span1;

                            // Marks whether the group's first old measure has already been copied
                            // into bigMeas.
                            boolean subOn = false;

                            for (int k = 0; k < blockSizeBars; k++) {
                                int b = h * blockSizeBars + k;

                                if (b < measSmall.size()) {
                                    Measure measOld = (Measure) measSmall
                                            .get(b);
                                    // A lone rest gets the note value and dots of the old length,
                                    // as splitTicks finds them (a dotted half for 3/4), so it keeps
                                    // that length among the chords of other measures. A length of
                                    // no single value, as 5/4, leaves it a whole rest. The Chord
                                    // is changed in place, and the saved lists hold it too.
                                    if (measOld.isSingleWholeRest()) {
                                        // Runs at most once, and only when the list holds exactly
                                        // one chord.
                                        for (int g = 0; g < 1; g++) {
                                            List chordList = measOld.notes;
                                            if (chordList.size() != g + 1) {
                                                break;
                                            }
                                            Chord c = (Chord) chordList
                                                    .get(g);
                                            List exact = Chord.splitTicks(len1, c);
                                            if (c.isRest() && exact.size() == 1) {
                                                c.noteValue = ((Chord) exact.get(0)).noteValue;
                                                c.dotCount = ((Chord) exact.get(0)).dotCount;
                                            }
                                        }
                                        // Same rewrite for the aux chords, checked on its own.
                                        for (int g = 0; g < 1; g++) {
                                            List chordList = measOld.auxNotes;
                                            if (chordList.size() != g + 1) {
                                                break;
                                            }
                                            Chord c = (Chord) chordList
                                                    .get(g);
                                            List exact = Chord.splitTicks(len1, c);
                                            if (c.isRest() && exact.size() == 1) {
                                                c.noteValue = ((Chord) exact.get(0)).noteValue;
                                                c.dotCount = ((Chord) exact.get(0)).dotCount;
                                            }
                                        }
                                    }
                                    if (!subOn) {
                                        subOn = true;
                                        // The group's first old measure supplies the merged
                                        // measure's fields. The length is set again after the copy
                                        // so the new one is what remains.
                                        Measure.copyFields(bigMeas, measOld);
                                        bigMeas.timeSignature = newLength;
                                        bigMeas.measureLength = span1;
                                    }
                                    // Chords of every old measure in the group are appended in
                                    // measure order.
                                    bigMeas.notes.addAll(measOld.notes);
                                    bigMeas.auxNotes.addAll(measOld.auxNotes);
                                }
                            }

                            // a measure of rests only that fills the new length becomes one whole rest
                            boolean allRests = false;
                            // Sums the durations of leading rests, and a non-rest ends the scan
                            // with allRests false. Example with len2 = 960: two rests of 480 give
                            // 960 and collapse into one rest, while rest, note, rest stops at the
                            // note.
                            int restTicks = 0;
                            Iterator iter = bigMeas.notes.iterator();
                            while (true) {
                                if (!(iter.hasNext())) {
                                    if (restTicks == len2) {
                                        allRests = true;
                                    }
                                    break;
                                }
                                Chord ch = (Chord) iter.next();
                                if (!(ch.isRest())) {
                                    break;
                                }
                                restTicks += ch.getDurationTicks();
                            }

                            if (allRests) {
                                // A copy of the first rest becomes a plain whole rest, without its
                                // dots or tuplet; the other rests are dropped. The saved lists keep
                                // the first rest's value for undo.
                                Chord chordFirst = new Chord(bigMeas.notes.get(0));
                                chordFirst.noteValue = NoteType.WHOLE;
                                chordFirst.dotCount = 1;
                                chordFirst.tupletCount = 1;
                                bigMeas.notes.clear();
                                bigMeas.notes.add(chordFirst);
                            }

                            // The aux chords are checked separately, so one list can collapse
                            // while the other keeps its rests.
                            boolean auxAllRests = false;
                            int auxRestTicks = 0;
                            Iterator iter2 = bigMeas.auxNotes.iterator();
                            while (true) {
                                if (!(iter2.hasNext())) {
                                    if (auxRestTicks == len2) {
                                        auxAllRests = true;
                                    }
                                    break;
                                }
                                Chord ch = (Chord) iter2.next();
                                if (!(ch.isRest())) {
                                    break;
                                }
                                auxRestTicks += ch.getDurationTicks();
                            }
                            if (auxAllRests) {
                                Chord chordFirst = new Chord(bigMeas.auxNotes.get(0));
                                chordFirst.noteValue = NoteType.WHOLE;
                                chordFirst.dotCount = 1;
                                chordFirst.tupletCount = 1;
                                bigMeas.auxNotes.clear();
                                bigMeas.auxNotes.add(chordFirst);
                            }
                        }
                    }
                    else {
                        // Merge blocked: each measure is relabelled as in the equal-length case
                        // and keeps its shared note lists.
                        for (int h = B1; h <= B2; h++) {
                            Measure measOld = staff.bars.get(h);

                            Measure measNew = new Measure();
                            nuMeas.add(measNew);
                            Measure.copyFields(measNew, measOld);
                            measNew.timeSignature = newLength;
                            measNew.measureLength = span1;
                            measNew.notes = measOld.notes; // preserve original
                            measNew.auxNotes = measOld.auxNotes; // preserve
                                                                 // original
                        }
                    }

                    ArrayList newBars = new ArrayList();

                    if (measBeforeSmall != null) {
                        newBars.addAll(measBeforeSmall);
                    }

                    newBars.addAll(nuMeas);

                    if (measAfterSmall != null) {
                        newBars.addAll(measAfterSmall);
                    }
                    staff.bars = newBars;
                }
            }
        }
        else { // split the measures into the new length
            // A single template carrying only the new time signature drives splitIntoMeasures, so
            // every piece gets the new length.
            MeasureTemplate template = new MeasureTemplate();
            template.timeSignature = newLength;

            ArrayList tmpl = new ArrayList();
            tmpl.add(template);

            // For each old measure position, holds one list of pieces per staff; the staves are
            // joined from it at the end.
            ArrayList expandedRowSet = new ArrayList();

            // Uses the unclamped endIndex; a staff with no measure at realIndex gets an empty list
            // for that position.
            int xrMax = endIndex - leftMeasure + 1;

            for (int xr = 0; xr < xrMax; xr++) {
                int realIndex = leftMeasure + xr;

                ArrayList localBlock = new ArrayList();

                ArrayList fullBars = song.tracks;
                int yyMax = fullBars.size();
                for (int yy = 0; yy < yyMax; yy++) {
                    Staff staff = (Staff) fullBars.get(yy);

                    ArrayList blockStaff = new ArrayList();
                    localBlock.add(blockStaff);

                    if (realIndex >= staff.bars.size()) {
                        continue;
                    }

                    Measure measOld = staff.bars.get(realIndex);

                    // Notes and aux notes are split separately and may give different piece
                    // counts. The larger count sets how many measures this staff gets, and a voice
                    // with fewer pieces leaves the later ones empty.
                    ArrayList sub1 = Measure.splitIntoMeasures(measOld.notes, tmpl, false);
                    ArrayList sub2 = Measure.splitIntoMeasures(measOld.auxNotes, tmpl, false);

                    int a1 = sub1.size();
                    int a2 = sub2.size();

                    int max = Math.max(a1, a2);

                    for (int a = 0; a < max; a++) {
                        Measure measNew = new Measure();
                        blockStaff.add(measNew);

                        measNew.timeSignature = newLength;
                        measNew.measureLength = span1;

                        // Layout fields and accidentals go to every piece.
                        measNew.width = measOld.width;
                        measNew.staffType = measOld.staffType;
                        measNew.accidentals = measOld.getAccidentals();

                        // Opening attributes go only to the first piece. When there is a single
                        // piece, it gets both these and the closing attributes below.
                        if (a == 0) {
                            measNew.lyric = measOld.lyric;
                            measNew.repeatStart = measOld.repeatStart;
                            measNew.hidden = measOld.hidden;
                            measNew.ghost = measOld.ghost;
                            measNew.setBeamGrouping(measOld.getBeamGrouping());
                            measNew.setClef(measOld.getClef());
                        }

                        // Ending, marker, repeat end, beats and barline go to the last piece.
                        if (a == max - 1) {
                            measNew.endingNumber = measOld.endingNumber;
                            measNew.marker = measOld.marker;
                            measNew.repeatEnd = measOld.repeatEnd;

                            measNew.beats = measOld.beats;
                            measNew.beatUnit = measOld.beatUnit;
                            measNew.barline = measOld.barline;
                            measNew.ornaments = measOld.ornaments;
                        }

                        if (a < a1) {
                            List chords = measNew.notes;
                            Measure m1 = (Measure) sub1.get(a);
                            chords.addAll(m1.notes);
                        }

                        if (a < a2) {
                            List chords2 = measNew.auxNotes;
                            Measure m1 = (Measure) sub2.get(a);
                            chords2.addAll(m1.auxNotes);
                        }
                    }
                }

                // rr becomes the largest piece count of any staff at this position, so every
                // padded staff ends up with the same number of measures there.
                int rr = 0;
                boolean anyHidden = false;
                for (int yy = 0; yy < song.tracks.size(); yy++) {
                    List blockStaff = (List) localBlock.get(yy);
                    rr = Math.max(rr, blockStaff.size());
                    Staff staff = song.tracks.get(yy);
                    anyHidden = anyHidden || (realIndex < staff.bars.size()
                            && staff.bars.get(realIndex).hidden);
                }

                // With no pieces anywhere, the position would disappear. If the song has swing
                // marks or any staff's measure here is hidden, one measure is kept instead.
                if (rr == 0) {
                    if (specialSwing || anyHidden) {
                        rr = 1;
                    }
                }

                ArrayList fretBlock = new ArrayList();
                expandedRowSet.add(fretBlock);

                // pad every staff to the same number of measures
                for (int yy = 0; yy < song.tracks.size(); yy++) {
                    Staff staff = song.tracks.get(yy);

                    List blockStaff = (List) localBlock.get(yy);

                    // Pads only when the staff has a measure after realIndex, or has one at
                    // realIndex while swing marks or a hidden measure apply; otherwise the staff's
                    // last measure keeps just its own pieces. Example: with rr = 2, a staff that
                    // produced 1 piece gets one blank measure of the new length.
                    if ((realIndex + 1 < staff.bars.size())
                        || ((specialSwing || anyHidden)
                                && realIndex < staff.bars.size())) {
                        Measure measOld = staff.bars.get(realIndex);

                        int qq = rr - blockStaff.size();
                        for (int pp = 0; pp < qq; pp++) {
                            Measure measNew = new Measure();
                            // Only the first filler in an empty slot copies all of the old
                            // measure's fields. Later fillers, and fillers after real pieces, get
                            // only layout fields and accidentals.
                            if (blockStaff.isEmpty()) {
                                Measure.copyFields(measNew, measOld);
                            }
                            else {
                                measNew.width = measOld.width;
                                measNew.staffType = measOld.staffType;
                                measNew.accidentals = measOld.getAccidentals();
                            }
                            measNew.timeSignature = newLength;
                            measNew.measureLength = span1;
                            blockStaff.add(measNew);
                        }
                    }

                    fretBlock.add(blockStaff);
                }
            }

            for (int yy = 0; yy < song.tracks.size(); yy++) {
                Staff staff = song.tracks.get(yy);
                // A staff with no measures stays empty.
                if (staff.bars.size() == 0) {
                    continue;
                }

                ArrayList nuMeas = new ArrayList();
                for (Object row : expandedRowSet) {
                    // Concatenates this staff's pieces in position order across the whole range.
                    nuMeas.addAll((Collection) ((List) row).get(yy));
                }

                { int B1 = leftMeasure;
                   // B2 is clamped to this staff, while nuMeas covers the unclamped range;
                   // positions past the staff's end added empty lists, so nothing is lost.
                   int B2 = Math.min(endIndex, staff.bars.size() - 1);

                   List measBeforeSmall = null;
                   if (B1 > 0 && staff.bars.size() > 0) {
                       measBeforeSmall = staff.bars.subList(0,
                               Math.min(B1, staff.bars.size()));
                   }

                   List measAfterSmall = null;
                   if (B2 < (staff.bars.size() - 1)) {
                       measAfterSmall = staff.bars.subList(B2 + 1,
                                                          staff.bars.size());
                   }

                   // update

                   ArrayList newBars = new ArrayList();

                   if (measBeforeSmall != null) {
                       newBars.addAll(measBeforeSmall);
                   }

                   newBars.addAll(nuMeas);

                   if (measAfterSmall != null) {
                       newBars.addAll(measAfterSmall);
                   }
                   staff.bars = newBars;
                }
            }
        }

        // The song-level length and timeline change only when the range starts at measure 0, or at
        // 1 when hadPickup is set. With hadPickup, a start at 0 also needs
        // endIndex above 0 and clears the pickup and concert pitch flags.
        if (hadPickup) {
            if (startIndex == 0) {
                if (endIndex > 0) {
                    theSong.pickupTimeSignature = null;
                    theSong.usePickupMeasure = false;
                    theSong.useConcertPitch = false;
                    theSong.timeSignature = newLength;
                    theSong.format.style = newTimeline;
                }
            }
            else if (startIndex == 1) {
                theSong.timeSignature = newLength;
                theSong.format.style = newTimeline;
            }
        }
        else {
            if (startIndex == 0) {
                theSong.timeSignature = newLength;
                theSong.format.style = newTimeline;
            }
        }

        // Runs after every staff is rebuilt, so the swing marks and any bar expansion see the new
        // measure lists.
        theSong.syncSwingMarks();
        Localization.expandBarsIfNeeded(theSong);
    }

    @Override
    public final void stop() {
        // This is the song-level saved length, not the length at startIndex that play compared
        // against.
        short len1 = savedLength.getTicks();

        ArrayList staves = song.tracks;
        int iiMax = staves.size();
        for (int ii = 0; ii < iiMax; ii++) {
            Staff staff = song.tracks.get(ii);

            // The current list is cleared and refilled in place, whereas play assigned a new list;
            // staff ii takes the ii-th saved lists, so the track count must not have grown.
            staff.bars.clear();
            List templates = (List) measureTemplates.get(ii);
            List noteLists = (List) savedNoteLists.get(ii);
            List auxNoteLists = (List) savedAuxNoteLists.get(ii);

            for (int j = 0; j < templates.size(); j++) {
                MeasureTemplate template = (MeasureTemplate) templates.get(j);

                Measure measureNew = new Measure();
                // The template restores the measure's other fields, and the saved chords are then
                // appended in their original order.
                measureNew.applyTemplate(template);

                measureNew.notes.addAll((List) noteLists.get(j));
                measureNew.auxNotes.addAll((List) auxNoteLists.get(j));

                // play may have rewritten a lone rest's value and dots in place. A lone rest
                // lasting the full saved length becomes a plain whole rest again.
                if (measureNew.notes.size() == 1) {
                    // Example: with len1 = 720, a lone rest that play rewrote and that lasts 720
                    // ticks goes back to a whole rest. A lone rest in a measure of another length
                    // keeps its rewritten value.
                    Chord c = measureNew.notes.get(0);
                    if (c.isRest() && c.noteValue != NoteType.WHOLE
                            && c.getDurationTicks() == len1) {
                        c.noteValue = NoteType.WHOLE;
                        c.dotCount = 1;
                    }
                }

                if (measureNew.auxNotes.size() == 1) {
                    Chord c = measureNew.auxNotes.get(0);
                    if (c.isRest() && c.noteValue != NoteType.WHOLE
                            && c.getDurationTicks() == len1) {
                        c.noteValue = NoteType.WHOLE;
                        c.dotCount = 1;
                    }
                }

                staff.bars.add(measureNew);
            }
        }

        // These three settings are always restored, while the song-level length and timeline
        // follow the same startIndex and hadPickup rules play used.
        song.pickupTimeSignature = savedPickupTimeSignature;
        song.usePickupMeasure = savedUsePickupMeasure;
        song.useConcertPitch = savedUseConcertPitch;

        if (hadPickup) {
            if (startIndex == 0) {
                if (endIndex > 0) {
                    song.timeSignature = savedLength;
                    song.format.style = savedTimeline;
                }
            }
            else if (startIndex == 1) {
                song.timeSignature = savedLength;
                song.format.style = savedTimeline;
            }
        }
        else {
            if (startIndex == 0) {
                song.timeSignature = savedLength;
                song.format.style = savedTimeline;
            }
        }
    }
}
