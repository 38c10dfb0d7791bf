/*
 * Inserts lists of bars into one or two staves after a start position as an undoable edit. play
 * first records the score in a snapshot. A negative start appends the lists to the end. Otherwise,
 * when the start bar is empty on the target staves, matching empty bars are filled in place
 * through mergeItem, and their prior contents are saved in savedStates. Items still left are
 * inserted as new bars, and the other staves get generated bars at the same place. stop puts back
 * the filled bars from savedStates and then restores the snapshot.
 */
package app.edit.undo;

import app.model.Chord;
import app.model.Duration;
import app.model.Measure;
import music.Localization;
import app.model.Score;
import app.model.Staff;

import app.history.TrackSnapshot;

import app.ui3.ScoreLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RangeInsertAction extends BaseEdit {

    /**
     * This is the staff that receives primaryItems, and it is always added to the staves checked
     * for free bars.
     */
    public final Staff primaryBar;
    public final List primaryItems;
    public final Staff secondaryBar;
    public final List secondaryItems;
    public final int startIndex;
    /**
     * Holds one ItemSnapshot per bar filled in place during the last play. stop reads these
     * records.
     */
    public final ArrayList savedStates;
    /**
     * The score state captured at the start of each play, which stop restores.
     */
    public TrackSnapshot snapshot;

    public RangeInsertAction(ScoreLayout layout, Score song, Staff primaryBar, Staff secondaryBar, List primaryItems, List secondaryItems, int startIndex) {
        super(layout, song);
        this.savedStates = new ArrayList();
        this.primaryBar = primaryBar;
        this.secondaryBar = secondaryBar;
        // A null list becomes an empty one, so later size() calls need no null check.
        List allItems = primaryItems == null ? new ArrayList() : primaryItems;
        this.primaryItems = allItems;

        List allItems2;
        // secondaryItems is dropped when there is no secondary staff, so its size counts as zero.
        if (secondaryBar != null && secondaryItems != null) {
            allItems2 = secondaryItems;
        } else {
            allItems2 = new ArrayList();
        }
        this.secondaryItems = allItems2;
        this.startIndex = startIndex;
    }

    // True when every staff has a bar at the index and that bar holds only rests.
    public static boolean isRangeFree(ArrayList staffList, int measureIndex) {
        // A negative index is never free, which stops the merge path for a start of -1.
        if (measureIndex < 0) {
            return false;
        }
        Iterator staffIter = staffList.iterator();

        while (staffIter.hasNext()) {
            Staff staff = (Staff)staffIter.next();

            // A staff with no bar at the index makes the range not free, so bars past a staff's
            // end are never merged.
            if (measureIndex >= staff.bars.size()) {
                return false;
            }

            Measure bar = staff.bars.get(measureIndex);
            Iterator itVoiceA = bar.notes.iterator();

            while (itVoiceA.hasNext()) {
                Chord clip = (Chord)itVoiceA.next();

                if (!clip.isRest()) {
                    return false;
                }
            }

            Iterator itVoiceB = bar.auxNotes.iterator(); 

            while (itVoiceB.hasNext()) {
                Chord clip = (Chord)itVoiceB.next();

                if (!clip.isRest()) {
                    return false;
                }
            }
        }

        return true;
    }

    public final void play() {
        Score song = this.song;
        this.snapshot = TrackSnapshot.capture(song);
        // Cleared on each play so a redo does not keep records from an earlier run.
        this.savedStates.clear();
        ArrayList staves = new ArrayList();
        Staff primary = this.primaryBar;
        staves.add(primary);
        Staff secondary = this.secondaryBar;
        if (secondary != null) {
            staves.add(secondary);
        }

        int primaryCount = this.primaryItems.size();
        int secondaryCount = this.secondaryItems.size();
        // The longer list sets the item count. For example, 3 primary and 1 secondary items give
        // 3, and the shorter staff is padded with cleared or generated bars.
        int itemCount = Math.max(primaryCount, secondaryCount);
        int start = this.startIndex;
        int insertAt;
        int merged;
        // A negative start appends each list to its own staff and leaves the other staves
        // unchanged.
        if (start < 0) {
            primary.bars.addAll(this.primaryItems);
            if (secondary != null) {
                secondary.bars.addAll(this.secondaryItems);
            }
        } else {
            // By default the items go after the start bar. This holds when that bar has content.
            insertAt = start + 1;
            merged = 0;
            if (isRangeFree(staves, start)) {
                Duration style = this.firstStyle();

                // Fill empty bars with the same time signature in place before inserting new ones
                for(merged = 0; merged < itemCount; ++merged) {
                    int barIndex = start + merged;
                    if (!isRangeFree(staves, barIndex)) {
                        break;
                    }

                    Measure existing = primary.bars.get(barIndex);
                    Duration existingStyle = existing.timeSignature;
                    boolean differs;
                    // When both time signatures exist, numerator and denominator are compared.
                    // Otherwise the references are compared, so two nulls match and exactly one
                    // null counts as a difference.
                    if (existingStyle != null && style != null) {
                        differs = existingStyle.numerator != style.numerator || existingStyle.denominator != style.denominator;
                    } else {
                        differs = existingStyle != style;
                    }

                    if (differs) {
                        break;
                    }

                    this.mergeItem(primary, barIndex, this.primaryItems, merged);
                    if (secondary != null) {
                        this.mergeItem(secondary, barIndex, this.secondaryItems, merged);
                    }
                }

                // merged counts the items placed in place. For example, start 5 with 2 merged
                // gives insertAt 7. If bar 5 is free but in a different meter, merged stays 0 and
                // insertAt is 5, so the new bars go before it.
                insertAt = start + merged;
            }

            // Only items not merged become new bars. For example, 4 items with 2 merged insert 2
            // bars per staff.
            int remaining = itemCount - merged;
            if (remaining > 0) {
                Duration style = this.firstStyle();
                Iterator trackIter = song.tracks.iterator();

                while(trackIter.hasNext()) {
                    Staff staff = (Staff)trackIter.next();
                    ArrayList newBars = new ArrayList();
                    List source;
                    int item;
                    if (staff == primary || staff == secondary) {
                        if (staff == primary) {
                            source = this.primaryItems;
                        } else {
                            source = this.secondaryItems;
                        }

                        for(item = merged; item < merged + remaining; ++item) {
                            Measure bar;
                            // Past the end of the shorter list, a bar is generated from the bar
                            // before the insert point. It gets firstStyle's time signature and a
                            // rest span for that meter.
                            if (item < source.size()) {
                                bar = (Measure)source.get(item);
                            } else {
                                int end = Math.min(insertAt, staff.bars.size());
                                bar = Localization.buildBarAt(end - 1, staff, song);
                                if (style != null) {
                                    bar.timeSignature = style;
                                    bar.measureLength = Localization.computeRestSpan(style);
                                }
                            }

                            newBars.add(bar);
                        }

                        // The insert point is clamped to the staff size, so a target staff shorter
                        // than insertAt gets its bars appended.
                        int position = Math.min(insertAt, staff.bars.size());
                        staff.bars.addAll(position, newBars);
                    } else {
                        // Other staves shorter than insertAt get no generated bars.
                        if (staff.bars.size() < insertAt) {
                            continue;
                        }

                        for(item = 0; item < remaining; ++item) {
                            Measure bar = Localization.buildBarAt(insertAt - 1, staff, song);
                            if (style != null) {
                                bar.timeSignature = style;
                                bar.measureLength = Localization.computeRestSpan(style);
                            }

                            newBars.add(bar);
                        }

                        staff.bars.addAll(insertAt, newBars);
                    }
                }
            }
        }

        // padBarsToMatchTrack is called after the inserts, only when the score reports a saved
        // state or has swing measure indices.
        if (song.hasSavedState() || !song.swingMeasureIndices().isEmpty()) {
            Localization.padBarsToMatchTrack(song);
        }

        ScoreLayout layout = this.layout;
        if (layout != null) {
            layout.rebuildLayout();
        }
    }

    public final void stop() {
        // Each in-place filled bar gets back its notes, aux notes, accidentals and staff type. Its
        // original chords are pointed back to it before the whole-score snapshot is restored.
        Iterator stateIter = this.savedStates.iterator();

        while(stateIter.hasNext()) {
            ItemSnapshot saved = (ItemSnapshot)stateIter.next();
            saved.clip.notes.clear();
            saved.clip.notes.addAll(saved.clips);
            saved.clip.auxNotes.clear();
            saved.clip.auxNotes.addAll(saved.tracks);
            Iterator chordIter = saved.clips.iterator();

            while(chordIter.hasNext()) {
                Chord chord = (Chord)chordIter.next();
                chord.bar = saved.clip;
            }

            chordIter = saved.tracks.iterator();

            while(chordIter.hasNext()) {
                Chord c = (Chord)chordIter.next();
                c.bar = saved.clip;
            }

            saved.clip.accidentals = saved.state;
            saved.clip.staffType = saved.marker;
        }

        // Cleared so a second stop does not apply stale records.
        this.savedStates.clear();
        this.snapshot.restore(this.song);
        ScoreLayout layout = this.layout;
        if (layout != null) {
            layout.rebuildLayout();
        }
    }

    // Saves the bar's contents, then moves the chords of the pooled bar into it.
    public final void mergeItem(Staff row, int gridIdx, List pool, int poolIdx) {
        Measure cell = row.bars.get(gridIdx);
        ItemSnapshot snap = new ItemSnapshot();
        snap.clip = cell;
        // The lists are copied before the clear calls below, otherwise the saved lists would be
        // emptied too.
        snap.clips = new ArrayList(cell.notes);
        snap.tracks = new ArrayList(cell.auxNotes);
        snap.state = cell.getAccidentals();
        snap.marker = cell.staffType;
        this.savedStates.add(snap);
        cell.notes.clear();
        cell.auxNotes.clear();
        // When poolIdx is past the end of the pool, the bar is left cleared. This is how the
        // shorter of the two lists fills in place.
        if (poolIdx < pool.size()) {
            Measure sourceBar = (Measure)pool.get(poolIdx);
            Iterator chordIter = sourceBar.notes.iterator();

            Chord chord;
            while(chordIter.hasNext()) {
                chord = (Chord)chordIter.next();
                // Each moved chord's bar field is set to its new owner so it points at the bar now
                // holding it.
                chord.bar = cell;
                cell.notes.add(chord);
            }

            chordIter = sourceBar.auxNotes.iterator();

            while(chordIter.hasNext()) {
                chord = (Chord)chordIter.next();
                chord.bar = cell;
                cell.auxNotes.add(chord);
            }

            cell.accidentals = sourceBar.getAccidentals();
            cell.staffType = sourceBar.staffType;
            // The bar keeps its own measureLength and takes the source's only when its own is
            // null.
            if (cell.measureLength == null) {
                cell.measureLength = sourceBar.measureLength;
            }
        }

    }

    /**
     * Picks the time signature for merging and generated bars. It uses the first primary item's,
     * else the first secondary item's, else the score's. For example, with no primary items and
     * secondary items in 3/4, it returns 3/4.
     */
    public final Duration firstStyle() {
        if (!this.primaryItems.isEmpty()) {
            return ((Measure)this.primaryItems.get(0)).timeSignature;
        } else {
            return !this.secondaryItems.isEmpty() ? ((Measure)this.secondaryItems.get(0)).timeSignature : this.song.timeSignature;
        }
    }
}
