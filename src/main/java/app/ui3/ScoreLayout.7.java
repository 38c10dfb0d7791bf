package app.ui3;

import app.model.BeamGrouping;
import app.model.Chord;
import app.model.FillType;
import app.model.KeySignature;
import app.model.Measure;
import app.model.MeasureTemplate;
import app.model.ScoreUtils;
import app.model.Song;
import app.model.Staff;
import app.model.Duration;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import common.ListHelper;
import util.ListUtils;
import score.edit.AddNotesAction;
import score.edit.GroupToggleAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Editing state for one song view: the song, its staff views and layout rows, and the current note
 * or measure selection.
 */
public final class ScoreLayout {
    public Song score;

    public ArrayList staffViews;

    public ArrayList layoutRows;

    public HashMap accidentalViews;

    public HashMap dynamicViews;

    public HashMap lyricByStaffMap;

    public Measure selectedMeasure;

    public ArrayList selectedNotes;

    public ActionHandler cursor;

    public SongEditingActivity activity;

    public float marginWidth;

    public float fontScale;

    /**
     * Static, so every ScoreLayout shares one clipboard.
     */
    public static ArrayList clipboard;

    /**
     * Moves a note group into a new measure appended to the action's staff. The group must not be
     * empty: its first chord decides the layer, and the last selected chord is scrolled to.
     */
    public final void applyGroupToggle(GroupToggleAction action) {
        ArrayList selNotes = this.selectedNotes;
        ArrayList notes = action.noteGroups;

        int layer = ((Chord) notes.get(0)).layer;
        Staff section = action.section;
        // Taken before the new measure is added, so this is the index of the previously final bar,
        // and relayout starts from its row.
        int size = section.bars.size() - 1;
        Measure measure = (Measure) ListHelper.elementFromEnd(1, section.bars);
        // The copy keeps the source measure's settings. The resets below drop per-bar marks so
        // they are not duplicated, and both note lists are cleared so only the moved group
        // remains.
        Measure newMeasure = new Measure(measure);
        newMeasure.ghost = false;
        newMeasure.beamGrouping = BeamGrouping.NONE;
        newMeasure.clef = FillType.NONE;
        newMeasure.endingNumber = 0;
        newMeasure.marker = null;
        section.bars.add(newMeasure);
        newMeasure.notes.clear();
        newMeasure.auxNotes.clear();
        // Layer 1 lives in notes; every other layer value goes to auxNotes.
        if (layer == 1) {
            newMeasure.notes.addAll(notes);
        } else {
            newMeasure.auxNotes.addAll(notes);
        }
        // Each chord must point back at the measure that now holds it.
        for (Iterator it = notes.iterator(); it.hasNext(); ) {
            Chord chord = (Chord) it.next();
            chord.bar = newMeasure;
        }

        selNotes.clear();
        setSelection(notes);
        rebuildLayout();
        relayoutFrom(getStaffIndexForMeasure(size));
        // Reads selNotes after setSelection. This works only because setSelection refills this
        // same list object.
        scrollToStop((Chord) selNotes.get(selNotes.size() - 1));
        activity.beatDividersVisible = false;
        activity.updateAddMeasureButton();
    }

    public final void selectSingleNote(Chord note) {
        ArrayList arr = new ArrayList();
        arr.add(note);
        setSelection(arr);
    }

    /**
     * Inserts action.notes into action.target, or into the track of the first inserted note, and
     * re-splits the affected bars. notes must not be empty; the first note's layer decides whether
     * notes or auxNotes is edited for the whole batch. The insert point, the moved tail and the
     * measures added to every track are written back onto the action.
     */
    public final void applyAddNotes(AddNotesAction action) {
        ArrayList splitMeasure;

        ArrayList selNotes = this.selectedNotes;
        SongEditingActivity hostRef = this.activity;
        Song song = this.score;

        ArrayList notes = action.notes;
        boolean dirty = action.isDirty;
        int layer = ((Chord) notes.get(0)).layer;
        ArrayList inserted = action.insertedNotes;
        boolean insertionTriggered = true;

        // The chord after ListUtils.getAt(inserted, 1) loses its slur. Its old flag is kept in
        // action.previousFlag, or false when there is no next note.
        if (inserted != null && inserted.size() > 0) {
            Chord next = song.nextNote((Chord) ListUtils.getAt(inserted, 1));
            if (next == null) {
                action.previousFlag = false;
            } else {
                action.previousFlag = next.slurred;
                next.slurred = false;
            }
        }

        Staff longestTrack = song.longestTrack();
        Staff trackToInsert = action.target;
        ArrayList merged = new ArrayList();
        ArrayList remainder = null;
        Measure splitMeasureRef = null;
        int splitIndex = 0;

        // Without inserted notes, a valid action.index puts the new notes ahead of that bar's
        // existing notes in the same layer. With -1, a dirty action appends after the last bar and
        // a clean one prepends at bar 0; splitMeasureRef stays null, so the dirty or prepend paths
        // below run.
        if (inserted == null || inserted.size() <= 0) {
            int idx = action.index;
            if (idx != -1) {
                splitIndex = idx;
                merged.addAll(notes);
                Measure targetMeasure = (Measure) trackToInsert.bars.get(splitIndex);
                splitMeasureRef = targetMeasure;
                List old = layer == 1 ? targetMeasure.notes : targetMeasure.auxNotes;
                merged.addAll(old);
            } else {
                splitIndex = dirty ? trackToInsert.bars.size() : 0;
                merged.addAll(notes);
            }
        } else {
            if (trackToInsert == null) {
                trackToInsert = song.trackOfNote((Chord) inserted.get(0));
            }
            Chord anchor;
            if (action.insertBeforeSelection) {
                // Anchor on the note just before the first inserted one
                Chord chord = (Chord) inserted.get(0);
                int barIndex = -1;
                if (chord.layer == 1) {
                    ArrayList allSideNotes1 = trackToInsert.notesInRange(0, 1);
                    barIndex = allSideNotes1.indexOf(chord);
                    // At index 0, or when the chord is not found, there is no earlier note, so the
                    // notes fall back to bar 0.
                    if (barIndex != -1 && barIndex > 0) {
                        Chord c2 = (Chord) allSideNotes1.get(barIndex - 1);
                        anchor = c2;
                    } else {
                        anchor = null;
                    }
                } else {
                    ArrayList allSideNotes2 = trackToInsert.notesInRange(0, 2);
                    barIndex = allSideNotes2.indexOf(chord);
                    if (barIndex != -1 && barIndex > 0) {
                        Chord c2 = (Chord) allSideNotes2.get(barIndex - 1);
                        anchor = c2;
                    } else {
                        anchor = null;
                    }
                }
            } else {
                anchor = (Chord) ListUtils.getAt(inserted, 1);
            }
            // The anchor's bar is rebuilt as its notes up to and including the anchor, then the
            // new notes, then the notes after it. That tail is also stored as remainder, which
            // stays null when the anchor is last in its bar. Example: bar [a, b, c], anchor b, new
            // [x, y] gives [a, b, x, y, c] and remainder [c].
            if (anchor != null) {
                ArrayList temp = null;
                int barIndex = trackToInsert.barIndexOf(anchor);
                splitIndex = barIndex;
                Measure measureRef = (Measure) trackToInsert.bars.get(barIndex);
                splitMeasureRef = measureRef;
                if (layer == 1) {
                    int notesIndex = measureRef.notes.indexOf(anchor);
                    merged.addAll(measureRef.notes.subList(0, notesIndex + 1));
                    merged.addAll(notes);
                    if (notesIndex + 1 < measureRef.notes.size()) {
                        temp = new ArrayList();
                        temp.addAll(measureRef.notes.subList(notesIndex + 1, measureRef.notes.size()));
                        merged.addAll(temp);
                    }
                } else {
                    int auxIndex = measureRef.auxNotes.indexOf(anchor);
                    merged.addAll(measureRef.auxNotes.subList(0, auxIndex + 1));
                    merged.addAll(notes);
                    if (auxIndex + 1 < measureRef.auxNotes.size()) {
                        temp = new ArrayList();
                        temp.addAll(measureRef.auxNotes.subList(auxIndex + 1, measureRef.auxNotes.size()));
                        merged.addAll(temp);
                    }
                }
                remainder = temp;
            } else {
                splitIndex = 0;
                merged.addAll(notes);
            }
        }

        action.insertIndex = splitIndex;
        action.movedNotes = remainder;
        action.replacedNotes = new ArrayList();
        // Compared after the edit: if the insert changed the maximum lyric count, every row is
        // laid out again, not only the rows from the insert point.
        int lyricCountBeforeInsert = trackToInsert.maxLyricCount();
        // The free area runs from splitIndex up to the next bar that already holds notes in this
        // layer, or up to a swing bar if one comes first.
        if (splitMeasureRef != null) {
            boolean inSamePhrase = false;
            // Find the next measure in this layer that already holds notes
            int nextMeasureWithNotesIndex = -1;
            // Only layers 1 and 2 are checked; any other layer never finds a filled bar.
            for (int i = splitIndex + 1; i < trackToInsert.bars.size(); i++) {
                Measure candidate = (Measure) trackToInsert.bars.get(i);
                if (layer == 1) {
                    if (candidate.notes.size() > 0) {
                        nextMeasureWithNotesIndex = i;
                        break;
                    }
                } else if (layer == 2) {
                    if (candidate.auxNotes.size() > 0) {
                        nextMeasureWithNotesIndex = i;
                        break;
                    }
                }
            }

            ArrayList highlighted = song.swingMeasureIndices();
            // Takes the first listed swing index that lies after splitIndex, inside the track and
            // before the filled bar. A swing stop sets inSamePhrase, which turns off the overflow
            // merge below.
            for (Iterator hIt = highlighted.iterator(); hIt.hasNext(); ) {
                int hIdx = (Integer) hIt.next();
                if (hIdx > splitIndex && hIdx < trackToInsert.bars.size() && (nextMeasureWithNotesIndex == -1 || hIdx < nextMeasureWithNotesIndex)) {
                    nextMeasureWithNotesIndex = hIdx;
                    inSamePhrase = true;
                    break;
                }
            }
            // With no stop the notes may run to the end of the track, and parts past the last bar
            // are appended to this track only.
            if (nextMeasureWithNotesIndex == -1) {
                ArrayList templates = new ArrayList();
                if (longestTrack.bars.size() > splitIndex) {
                    // One template more than the note count, limited by the bars the longest track
                    // has left. Example: 3 notes, a longest track of 10 bars and splitIndex 8 give
                    // min(4, 2) = 2 templates.
                    int templateCount = Math.min(notes.size() + 1, longestTrack.bars.size() - splitIndex);
                    for (int i = 0; i < templateCount; i++) {
                        Measure source = (Measure) longestTrack.bars.get(i + splitIndex);
                        MeasureTemplate template = new MeasureTemplate(source);
                        templates.add(template);
                        template.staffType = splitMeasureRef.staffType;
                        KeySignature key = source.getAccidentals();
                        // The key comes from the longest track. Unless that is the target track or
                        // the song uses concert pitch, it is respelled with the longest track's
                        // index and then with the negated target index; either step is skipped for
                        // index 0.
                        if (trackToInsert != longestTrack && !song.useConcertPitch) {
                            if (longestTrack.index != 0) {
                                key = ScoreUtils.chooseKeySpelling(longestTrack.index, key);
                            }
                            if (trackToInsert.index != 0) {
                                key = ScoreUtils.chooseKeySpelling(-trackToInsert.index, key);
                            }
                        }
                        template.accidentals = key;
                    }
                }
                // With a pickup at bar 0 and only one template, a full-length template is added so
                // the notes after the pickup bar still have a bar shape.
                if (splitIndex == 0 && song.pickupTimeSignature != null && templates.size() == 1) {
                    MeasureTemplate template = new MeasureTemplate();
                    template.measureLength = song.timeSignature;
                    template.timeSignature = ScoreUtils.computeRestSpan(song.timeSignature);
                    template.width = song.tempo;
                    template.staffType = trackToInsert.clef;
                    template.accidentals = trackToInsert.accidentals;
                    templates.add(template);
                }
                // A pending measure held by the activity adds one more template. It is cleared
                // after this split whether or not its template was used.
                Measure pending = hostRef.pendingMeasure;
                if (pending != null) {
                    MeasureTemplate template = new MeasureTemplate();
                    template.measureLength = pending.timeSignature;
                    template.timeSignature = ScoreUtils.computeRestSpan(pending.timeSignature);
                    Measure p2 = hostRef.pendingMeasure;
                    template.width = p2.width;
                    template.staffType = p2.staffType;
                    template.accidentals = p2.getAccidentals();
                    templates.add(template);
                }
                splitMeasure = Measure.splitIntoMeasures(merged, templates, false);
                hostRef.pendingMeasure = null;
                for (int i = 0; i < splitMeasure.size(); i++) {
                    Measure part = (Measure) splitMeasure.get(i);
                    // Existing bars only have the edited layer's list replaced, keeping their
                    // other layer and settings; whole new measures are appended only past the end.
                    if (i + splitIndex < trackToInsert.bars.size()) {
                        Measure measureAt = (Measure) trackToInsert.bars.get(i + splitIndex);
                        if (layer == 1) {
                            measureAt.notes.clear();
                            measureAt.notes.addAll(part.notes);
                        } else {
                            measureAt.auxNotes.clear();
                            measureAt.auxNotes.addAll(part.auxNotes);
                        }
                    } else {
                        trackToInsert.bars.add(part);
                    }
                }
                // Every bar from splitIndex on may have gained or lost notes, so each note in the
                // edited layer is re-pointed to its bar.
                for (int i = splitIndex; i < trackToInsert.bars.size(); i++) {
                    Measure part = (Measure) trackToInsert.bars.get(i);
                    Iterator partNoteIt;
                    if (layer == 1) {
                        for (partNoteIt = part.notes.iterator(); partNoteIt.hasNext();) {
                            Chord note = (Chord) partNoteIt.next();
                            note.bar = part;
                        }
                    } else {
                        for (partNoteIt = part.auxNotes.iterator(); partNoteIt.hasNext();) {
                            Chord note = (Chord) partNoteIt.next();
                            note.bar = part;
                        }
                    }
                }
            } else {
                ArrayList templates = new ArrayList();
                // Example: splitIndex 4 and a stop at bar 7 give measuresUntilMark 3 (bars 4 to 6)
                // and areaEnd 2, the offset of the last free bar.
                int measuresUntilMark = nextMeasureWithNotesIndex - splitIndex;
                int areaEnd = measuresUntilMark - 1;
                if (longestTrack.bars.size() > splitIndex) {
                    int templateCount = Math.min(notes.size() + 1, measuresUntilMark);
                    for (int i = 0; i < templateCount; i++) {
                        Measure source = (Measure) longestTrack.bars.get(i + splitIndex);
                        MeasureTemplate template = new MeasureTemplate(source);
                        templates.add(template);
                        template.staffType = splitMeasureRef.staffType;
                        KeySignature key = source.getAccidentals();
                        if (trackToInsert != longestTrack && !song.useConcertPitch) {
                            if (longestTrack.index != 0) {
                                key = ScoreUtils.chooseKeySpelling(longestTrack.index, key);
                            }
                            if (trackToInsert.index != 0) {
                                key = ScoreUtils.chooseKeySpelling(-trackToInsert.index, key);
                            }
                        }
                        template.accidentals = key;
                    }
                }
                splitMeasure = Measure.splitIntoMeasures(merged, templates, false);
                // Only the free bars are overwritten; parts beyond them are handled as overflow
                // below.
                for (int i = 0; i < Math.min(splitMeasure.size(), measuresUntilMark); i++) {
                    Measure part = (Measure) splitMeasure.get(i);
                    if (i + splitIndex < trackToInsert.bars.size()) {
                        Measure measureAt = (Measure) trackToInsert.bars.get(i + splitIndex);
                        if (layer == 1) {
                            measureAt.notes.clear();
                            measureAt.notes.addAll(part.notes);
                        } else {
                            measureAt.auxNotes.clear();
                            measureAt.auxNotes.addAll(part.auxNotes);
                        }
                    }
                }
                if (areaEnd < splitMeasure.size() - 1) {
                    // Try to merge the overflow into the next filled measure if it still fits
                    if (nextMeasureWithNotesIndex != -1 && !inSamePhrase) {
                        Measure lastMeasure = (Measure) trackToInsert.bars.get(nextMeasureWithNotesIndex);
                        Measure firstSplit = (Measure) ListUtils.getAt(splitMeasure, 1);
                        int totalTicks = 0;
                        Iterator ticksIt;
                        if (layer == 1) {
                            for (ticksIt = lastMeasure.notes.iterator(); ticksIt.hasNext();) {
                                Chord note = (Chord) ticksIt.next();
                                totalTicks += note.getDurationTicks();
                            }
                            for (ticksIt = firstSplit.notes.iterator(); ticksIt.hasNext();) {
                                Chord note = (Chord) ticksIt.next();
                                totalTicks += note.getDurationTicks();
                            }
                        } else {
                            for (ticksIt = lastMeasure.auxNotes.iterator(); ticksIt.hasNext();) {
                                Chord note = (Chord) ticksIt.next();
                                totalTicks += note.getDurationTicks();
                            }
                            for (ticksIt = firstSplit.auxNotes.iterator(); ticksIt.hasNext();) {
                                Chord note = (Chord) ticksIt.next();
                                totalTicks += note.getDurationTicks();
                            }
                        }
                        // The part fits when its ticks plus the filled bar's ticks do not exceed
                        // that bar's timeSignature ticks. Its notes then go before the bar's own
                        // notes, the layer list is replaced rather than changed in place, and the
                        // part count drops by one.
                        if (totalTicks <= lastMeasure.timeSignature.getTicks()) {
                            if (layer == 1) {
                                ArrayList combined = new ArrayList();
                                combined.addAll(firstSplit.notes);
                                combined.addAll(lastMeasure.notes);
                                lastMeasure.notes = combined;
                            } else {
                                ArrayList combined = new ArrayList();
                                combined.addAll(firstSplit.auxNotes);
                                combined.addAll(lastMeasure.auxNotes);
                                lastMeasure.auxNotes = combined;
                            }
                            splitMeasure.remove(splitMeasure.size() - 1);
                        }
                    }
                    // Insert new measures into every track for what is still left over
                    int extraMeasures = splitMeasure.size() - 1 - areaEnd;
                    // Example: 5 parts with areaEnd 2 leave 2 extra bars. They go in right after
                    // the last free bar, before the stop bar, in every track with more than
                    // splitIndex + 1 bars, so bar indices stay aligned; only the target track gets
                    // notes.
                    if (extraMeasures > 0) {
                        // Taken before the inserts. New bars in every track copy width, staff type
                        // and accidentals from this target-track bar.
                        Measure lastMeasure = (Measure) trackToInsert.bars.get(splitIndex + areaEnd);
                        for (Iterator trackIt = song.tracks.iterator(); trackIt.hasNext();) {
                            Staff track = (Staff) trackIt.next();
                            if (track.bars.size() > splitIndex + 1) {
                                for (int i = 0; i < extraMeasures; i++) {
                                    Measure newMeasure = new Measure();
                                    Duration timeSig;
                                    // A pickup at bar 0 would give the wrong length, so the song's
                                    // regular time signature is used there.
                                    if (splitIndex + areaEnd == 0 && song.pickupTimeSignature != null) {
                                        timeSig = song.timeSignature;
                                    } else {
                                        timeSig = lastMeasure.timeSignature;
                                    }
                                    newMeasure.timeSignature = timeSig;
                                    newMeasure.measureLength = ScoreUtils.computeRestSpan(timeSig);
                                    newMeasure.width = lastMeasure.width;
                                    newMeasure.staffType = lastMeasure.staffType;
                                    newMeasure.accidentals = lastMeasure.getAccidentals();
                                    if (track == trackToInsert) {
                                        // Overflow parts start at index measuresUntilMark, right
                                        // after the parts written into the free bars.
                                        Measure splitMeasure2 = (Measure) splitMeasure.get(i + measuresUntilMark);
                                        if (layer == 1) {
                                            newMeasure.notes.addAll(splitMeasure2.notes);
                                        } else {
                                            newMeasure.auxNotes.addAll(splitMeasure2.auxNotes);
                                        }
                                    }
                                    track.bars.add(splitIndex + areaEnd + 1 + i, newMeasure);
                                    // Every added measure, in every track, is recorded on the
                                    // action.
                                    action.replacedNotes.add(newMeasure);
                                }
                            }
                        }
                    }
                }
                for (int i = splitIndex; i < trackToInsert.bars.size(); i++) {
                    Measure part = (Measure) trackToInsert.bars.get(i);
                    Object noteIt;
                    if (layer == 1) {
                        for (noteIt = part.notes.iterator(); ((Iterator) noteIt).hasNext();) {
                            Chord note = (Chord) ((Iterator) noteIt).next();
                            note.bar = part;
                        }
                    } else {
                        for (noteIt = part.auxNotes.iterator(); ((Iterator) noteIt).hasNext();) {
                            Chord note = (Chord) ((Iterator) noteIt).next();
                            note.bar = part;
                        }
                    }
                }
            }
        } else if (dirty) {
            // Dirty with no split bar: the parts are appended to the target track only. Templates
            // come from the longest track from splitIndex, at most one per note, with the staff
            // type taken from ListHelper.elementFromEnd(1, ...) of the target track.
            ArrayList templates = new ArrayList();
            if (longestTrack.bars.size() > splitIndex) {
                int templateCount = Math.min(notes.size(), longestTrack.bars.size() - splitIndex);
                for (int i = 0; i < templateCount; i++) {
                    Measure source = (Measure) longestTrack.bars.get(i + splitIndex);
                    MeasureTemplate template = new MeasureTemplate(source);
                    templates.add(template);
                    template.staffType = ((Measure) ListHelper.elementFromEnd(1, trackToInsert.bars)).staffType;
                    KeySignature key = source.getAccidentals();
                    if (trackToInsert != longestTrack && !song.useConcertPitch) {
                        if (longestTrack.index != 0) {
                            key = ScoreUtils.chooseKeySpelling(longestTrack.index, key);
                        }
                        if (trackToInsert.index != 0) {
                            key = ScoreUtils.chooseKeySpelling(-trackToInsert.index, key);
                        }
                    }
                    template.accidentals = key;
                }
            }
            ArrayList splitResult = Measure.splitIntoMeasures(merged, templates, false);
            trackToInsert.bars.addAll(splitResult);
            for (Iterator resIt = splitResult.iterator(); resIt.hasNext();) {
                Measure part = (Measure) resIt.next();
                Object noteIt;
                if (layer == 1) {
                    for (noteIt = part.notes.iterator(); ((Iterator) noteIt).hasNext();) {
                        Chord note = (Chord) ((Iterator) noteIt).next();
                        note.bar = part;
                    }
                } else {
                    for (noteIt = part.auxNotes.iterator(); ((Iterator) noteIt).hasNext();) {
                        Chord note = (Chord) ((Iterator) noteIt).next();
                        note.bar = part;
                    }
                }
            }
        } else if (trackToInsert.bars.size() > 0) {
            // Prepend path: the templates are the song's pickup, if any, then one regular bar,
            // built from the song's settings and the target track's clef and accidentals.
            ArrayList templates = new ArrayList();
            Duration timeSig = song.pickupTimeSignature;
            if (timeSig != null) {
                MeasureTemplate pickup = new MeasureTemplate();
                pickup.measureLength = timeSig;
                pickup.timeSignature = ScoreUtils.computeRestSpan(timeSig);
                pickup.width = song.tempo;
                pickup.staffType = trackToInsert.clef;
                pickup.accidentals = trackToInsert.accidentals;
                templates.add(pickup);
            }
            MeasureTemplate template = new MeasureTemplate();
            template.measureLength = song.timeSignature;
            template.timeSignature = ScoreUtils.computeRestSpan(song.timeSignature);
            template.width = song.tempo;
            template.staffType = trackToInsert.clef;
            template.accidentals = trackToInsert.accidentals;
            templates.add(template);
            ArrayList splitResult = Measure.splitIntoMeasures(merged, templates, false);
            ArrayList newBars = new ArrayList();
            newBars.addAll(splitResult);
            newBars.addAll(trackToInsert.bars);
            trackToInsert.bars = newBars;
            // Prepend matching empty measures to the other tracks
            for (Iterator partIt = song.tracks.iterator(); partIt.hasNext();) {
                Staff part = (Staff) partIt.next();
                // Tracks with no bars are left empty.
                if (part != trackToInsert && part.bars.size() > 0) {
                    ArrayList partBars = new ArrayList();
                    // Same count of empty bars as parts. The first takes templates.get(0), which
                    // is the pickup when there is one; clef and accidentals then come from that
                    // track.
                    for (int i = 0; i < splitResult.size(); i++) {
                        Measure newMeasure = new Measure();
                        if (i == 0) {
                            newMeasure.applyTemplate((MeasureTemplate) templates.get(0));
                        } else {
                            newMeasure.applyTemplate((MeasureTemplate) ListUtils.getAt(templates, 1));
                        }
                        newMeasure.staffType = part.clef;
                        newMeasure.accidentals = part.accidentals;
                        partBars.add(newMeasure);
                    }
                    ArrayList combined = new ArrayList();
                    combined.addAll(partBars);
                    combined.addAll(part.bars);
                    part.bars = combined;
                }
            }
            for (Iterator resIt = splitResult.iterator(); resIt.hasNext();) {
                Measure part = (Measure) resIt.next();
                Object noteIt;
                if (layer == 1) {
                    for (noteIt = part.notes.iterator(); ((Iterator) noteIt).hasNext();) {
                        Chord note = (Chord) ((Iterator) noteIt).next();
                        note.bar = part;
                    }
                } else {
                    for (noteIt = part.auxNotes.iterator(); ((Iterator) noteIt).hasNext();) {
                        Chord note = (Chord) ((Iterator) noteIt).next();
                        note.bar = part;
                    }
                }
            }
        } else {
            // The target track is empty, so its bars are replaced outright, shaped on the longest
            // track from bar 0 when that track has bars.
            ArrayList templates = new ArrayList();
            if (longestTrack.bars.size() > 0) {
                int templateCount = Math.min(notes.size(), longestTrack.bars.size());
                for (int i = 0; i < templateCount; i++) {
                    Measure source = (Measure) longestTrack.bars.get(i);
                    MeasureTemplate template = new MeasureTemplate(source);
                    templates.add(template);
                    template.staffType = trackToInsert.clef;
                    KeySignature key = source.getAccidentals();
                    if (trackToInsert != longestTrack && !song.useConcertPitch) {
                        if (longestTrack.index != 0) {
                            key = ScoreUtils.chooseKeySpelling(longestTrack.index, key);
                        }
                        if (trackToInsert.index != 0) {
                            key = ScoreUtils.chooseKeySpelling(-trackToInsert.index, key);
                        }
                    }
                    template.accidentals = key;
                }
            }
            // The longest track has no bars: one template with the pickup signature when present,
            // else the regular one.
            if (templates.size() == 0) {
                MeasureTemplate template = new MeasureTemplate();
                Duration timeSig = song.pickupTimeSignature;
                if (timeSig == null) {
                    timeSig = song.timeSignature;
                }
                template.measureLength = timeSig;
                template.timeSignature = ScoreUtils.computeRestSpan(timeSig);
                template.width = song.tempo;
                template.staffType = trackToInsert.clef;
                template.accidentals = trackToInsert.accidentals;
                templates.add(template);
            }
            // With a pickup and only one template, a regular bar is added so the notes past the
            // first bar have a shape.
            if (templates.size() == 1 && song.pickupTimeSignature != null) {
                MeasureTemplate pickup = new MeasureTemplate();
                pickup.measureLength = song.timeSignature;
                pickup.timeSignature = ScoreUtils.computeRestSpan(song.timeSignature);
                pickup.width = song.tempo;
                pickup.staffType = trackToInsert.clef;
                pickup.accidentals = trackToInsert.accidentals;
                templates.add(pickup);
            }
            ArrayList splitResult = Measure.splitIntoMeasures(merged, templates, false);
            trackToInsert.bars = splitResult;
            for (Iterator resIt = splitResult.iterator(); resIt.hasNext();) {
                Measure part = (Measure) resIt.next();
                Object noteIt;
                if (layer == 1) {
                    for (noteIt = part.notes.iterator(); ((Iterator) noteIt).hasNext();) {
                        Chord note = (Chord) ((Iterator) noteIt).next();
                        note.bar = part;
                    }
                } else {
                    for (noteIt = part.auxNotes.iterator(); ((Iterator) noteIt).hasNext();) {
                        Chord note = (Chord) ((Iterator) noteIt).next();
                        note.bar = part;
                    }
                }
            }
        }
        if (lyricCountBeforeInsert == trackToInsert.maxLyricCount()) {
            insertionTriggered = false;
        }
        // Row of the insert point, looked up after the bars changed.
        int rowIndex = getStaffIndexForMeasure(splitIndex);
        selNotes.clear();
        // Every staff view drops its measure layout. Views showing beats lose staff selection and
        // views with a selection lose the after-last-measure selection; both are repainted.
        for (Iterator viewIt = staffViews.iterator(); viewIt.hasNext();) {
            UIMusicStaff view = (UIMusicStaff) viewIt.next();
            view.setMeasureLayout(null);
            if (view.showBeats) {
                view.setStaffSelected(false);
                view.invalidate();
            }
            if (view.hasSelection) {
                view.setMeasureAfterLastMeasureSelected(false);
                view.invalidate();
            }
        }
        // The new notes become the only selection.
        setSelection(notes);
        if (insertionTriggered) {
            relayoutAll();
        } else {
            relayoutFrom(rowIndex);
        }
        scrollToStop((Chord) ListUtils.getAt(selNotes, 1));
        activity.beatDividersVisible = false;
        refreshScore();
    }

    /**
     * Refills the existing selectedNotes list instead of replacing it, so callers holding that
     * list see the new selection. null gives an empty selection, and a note selection always
     * clears the selected measure.
     */
    public final void setSelection(List<Chord> notes) {
        ArrayList arr = this.selectedNotes;
        arr.clear();
        if (notes != null) {
            arr.addAll(notes);
        }
        this.selectedMeasure = null;
    }

}
