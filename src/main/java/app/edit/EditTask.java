/*
 * Applies or reverts the time signature change held by an owning EditCommand2, depending on the
 * kind passed in. Applying first captures a TrackSnapshot of the score. It then updates the
 * score-level and pickup signatures when the first or second bar is edited. After that it either
 * re-signs the bar at the index in every track, or, when a shorter signature leaves chords too
 * long, splits that bar into several pieces in every track. Reverting puts back the two saved
 * score-level values and restores the snapshot, so it depends on an earlier apply having stored
 * one.
 */
package app.edit;

import app.history.TrackSnapshot;
import app.model.Measure;
import app.model.Chord;
import app.model.Duration;
import app.model.MeasureTemplate;
import music.Localization;
import app.model.Score;
import app.model.Staff;

import java.util.ArrayList;
import java.util.List;

// kind 1 applies the time signature change of the owning command, kind 0 reverts it
//
public final class EditTask implements Runnable
{
    /**
     * Chooses the branch in run: 0 reverts, and every other value applies, not only 1.
     */
    public final int kind;
    /**
     * Supplies the score, the index and the old and new values, and receives the snapshot that a
     * later revert reads.
     */
    public final EditCommand2 owner;

    public EditTask(EditCommand2 owner, int kind)
    {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run()
    {     
        switch (this.kind) {
            case 0 -> {
                EditCommand2 task = owner;

                // Revert resets the score's signature and format style before the snapshot
                // restore, which brings back the track state captured when the change was applied.
                task.song.timeSignature = task.oldSongTimeSignature;
                task.song.format.style = task.oldSettingsTimeSignature;

                // Relies on the snapshot stored by a prior apply on the same owner.
                task.snapshot.restore(task.song);
            }
            default -> {
                EditCommand2 task = owner;

                // Here start is the new measure length and stop is the new time signature; the
                // names do not describe a range.
                Duration start = task.newDuration;
                Duration stop = task.newTimeSignature;
                Score doc = task.song;
                
                // The snapshot is taken again on every apply, so a replay overwrites the earlier
                // one and a revert returns to the state just before the latest run.
                task.snapshot = TrackSnapshot.capture(doc); // save state
                
                // The longest track is the reference for how many bars exist and for what follows
                // the edited bar.
                Staff line = doc.longestTrack();

                int index = task.measureIndex;
                // Index 0 is treated as the pickup, and it changes the score's defaults only when
                // it is the sole bar, because the new signature then governs the whole piece.
                if (index == 0) // modifying the pickup measure
                {
                    if (line.bars.size() == 1) // if only measure, adjust document
                    {
                        doc.timeSignature = stop;
                        doc.format.style = start;
                        doc.pickupTimeSignature = null;
                    }
                    else // otherwise, set the pickup time signature (only)
                    {
                        // When bars follow the pickup, the second bar decides: if it already has
                        // the new signature no separate pickup is needed, otherwise the pickup
                        // keeps the new value as its own.
                        Measure next = line.bars.get(1);
                        if (next.timeSignature.equals(stop))
                            doc.pickupTimeSignature = null; // remove pickup
                        else
                            doc.pickupTimeSignature = stop; // set pickup
                    }
                }

                // Editing bar 1 changes the score's main signature, so bar 0 becomes a pickup only
                // when its signature now differs; for example, with bar 0 in 3/4 and a new
                // signature of 4/4, the pickup becomes 3/4.
                if (index == 1)    // need to modify the initial time signature
                {
                    doc.timeSignature = stop;
                    doc.format.style = start;

                    Measure bar = line.bars.get(0); // first measure
                    if (bar.timeSignature.equals(stop))
                        doc.pickupTimeSignature = null; // remove pickup
                    else
                        doc.pickupTimeSignature = bar.timeSignature; // set pickup
                }

                // Lengths are compared in ticks, and only a decrease can push chords past a bar's
                // end, so an equal or longer signature goes straight to the simple replacement
                // below.
                short tick1 = task.oldTimeSignature.getTicks();     // original and new lengths, in tick form
                short tick2 = stop.getTicks();

                if (tick2 < tick1)  // the new measure is shorter
                {
                    for (Staff track : doc.tracks) // find whether any notes do not 'fit'
                    {
                        // Tracks with no bar at the index have nothing to check and are left alone
                        // here and in the replacement.
                        if (track.bars.size() > index)
                        {
                            Measure item = track.bars.get(index);

                            if (tick2 < tick1)
                            {
                                // Chord durations are summed only when the list holds more than
                                // one chord; for example, with a new length of 72 ticks and chords
                                // of 48 and 48, the sum of 96 exceeds 72, so the bar counts as
                                // overflowing.
                                boolean notesOverflow = (item.notes.size() > 1);
                                if (notesOverflow) {
                                    int count = 0;
                                    for (Object element : item.notes) {
                                        count += ((Chord) element).getDurationTicks();
                                    }
                                    if (count > tick2) {
                                        notesOverflow = true;
                                    } else {
                                        notesOverflow = false;
                                    }
                                }

                                // The auxiliary chord list is checked the same way, and overflow
                                // in either list triggers the split.
                                boolean auxOverflow = (item.auxNotes.size() > 1);
                                if (auxOverflow) {
                                    int count = 0;
                                    for (Object element : item.auxNotes) {
                                        count += ((Chord) element).getDurationTicks();
                                    }
                                    if (count > tick2) {
                                        auxOverflow = true;
                                    } else {
                                        auxOverflow = false;
                                    }
                                }
                                // The first overflowing track triggers the split of the bar in
                                // every track at once, and the method then returns, so the
                                // per-track replacement below never runs for that change.
                                if (notesOverflow || auxOverflow) {
                                    // notes will not fit; need to split the measure in every track
                                    
                                    Duration measureLength;
                                    Duration timeSignature;
                                    // Pieces after the first take the signature and length of the
                                    // longest track's next bar, or the score defaults when the
                                    // edited bar is its last.
                                    if (index < line.bars.size() - 1) {
                                        Measure next = line.bars.get(index + 1);
                                        measureLength = next.measureLength;
                                        timeSignature = next.timeSignature;
                                    } else {
                                        measureLength = doc.format.style;
                                        timeSignature = doc.timeSignature;
                                    }

                                    // split each track's measure
                                    ArrayList<ArrayList<Measure>> measureSets = new ArrayList<>();
                                    // One list is added per track, even for tracks with no bar at
                                    // the index, so list positions line up with track positions in
                                    // the later loop; maximum records the largest piece count.
                                    int maximum = 0;
                                    for (Staff track2 : doc.tracks)  // for each track, build an ArrayList
                                    {
                                        ArrayList<Measure> set = new ArrayList<>();
                                        measureSets.add(set);

                                        if (track2.bars.size() > index) {
                                            Measure item2 = track2.bars.get(index);

                                            // the first part gets the new time signature, the rest the following one
                                            ArrayList<MeasureTemplate> templates = new ArrayList<>();
                                            MeasureTemplate template = new MeasureTemplate();
                                            template.timeSignature = stop;
                                            templates.add(template);
                                            template = new MeasureTemplate();
                                            template.timeSignature = timeSignature;
                                            templates.add(template);

                                            // Both chord lists are split against the same two
                                            // templates, and the piece count is the larger of the
                                            // two results, so the shorter list leaves some pieces
                                            // without chords.
                                            ArrayList<Measure> theseMeasures = Measure.splitIntoMeasures(item2.notes, templates, false);
                                            ArrayList<Measure> otherMeasures = Measure.splitIntoMeasures(item2.auxNotes, templates, false);

                                            int size = Math.max(theseMeasures.size(), otherMeasures.size());
                                            for (int i = 0; i < size; i++) {
                                                Measure element = new Measure();
                                                set.add(element);   // track2's new bar

                                                if (i == 0) {  // first of each split will be a copy of original
                                                    // but with new time signature and measure length
                                                    Measure.copyFields(element, item2);
                                                    element.timeSignature = stop;
                                                    element.measureLength = start;
                                                } else {  // after the first, every new measure is the following size
                                                    // Later pieces take only the width, the staff type
                                                    // and the key from getAccidentals of the original,
                                                    // along with the following signature and length.
                                                    element.timeSignature = timeSignature;
                                                    element.measureLength = measureLength;
                                                    element.width = item2.width;
                                                    element.staffType = item2.staffType;
                                                    element.accidentals = item2.getAccidentals();
                                                }
                                                // Ending, marker, repeat end, beats and barline go to
                                                // the last piece, as in RhythmEdit.
                                                if (i > 0 && i == size - 1) {
                                                    // This runs only when there are at least two pieces:
                                                    // the first piece takes the new last piece's ending,
                                                    // marker, repeat end, beats, beat unit and barline,
                                                    // and the last piece then takes the original's, so
                                                    // these marks end up after the split.
                                                    Measure first = set.get(0);
                                                    first.endingNumber = element.endingNumber;
                                                    first.marker = element.marker;
                                                    first.repeatEnd = element.repeatEnd;
                                                    first.beats = element.beats;
                                                    first.beatUnit = element.beatUnit;
                                                    first.barline = element.barline;
                                                    element.endingNumber = item2.endingNumber;
                                                    element.marker = item2.marker;
                                                    element.repeatEnd = item2.repeatEnd;
                                                    element.beats = item2.beats;
                                                    element.beatUnit = item2.beatUnit;
                                                    element.barline = item2.barline;
                                                }

                                                // Piece i takes the chords of split result i when
                                                // one exists, with notes from the first result and
                                                // auxNotes from the second.
                                                if (i < theseMeasures.size()) {
                                                    Measure entry = theseMeasures.get(i);

                                                    element.notes.addAll(entry.notes);
                                                }
                                                if (i < otherMeasures.size()) {
                                                    Measure entry = otherMeasures.get(i);

                                                    element.auxNotes.addAll(entry.auxNotes);
                                                }
                                            }
                                        }
                                        // Tracks with no bar at the index contribute an empty
                                        // list, and maximum becomes the count that every split
                                        // track is padded up to.
                                        maximum = Math.max(maximum, set.size());
                                    }

                                    // resize each track, adjusting for empty results
                                    int pos = 0;
                                    // pos follows the track order of measureSets, so it advances
                                    // for every track, including skipped ones.
                                    for (Staff scratch : doc.tracks) {
                                        if (scratch.bars.size() > index) {
                                            List<Measure> first;
                                            List<Measure> last;
                                            // Each track is rebuilt from the bars before the
                                            // index, then its pieces, then the bars after it,
                                            // gathered into a new list that replaces the track's
                                            // list.
                                            if (index > 0) {
                                                first = scratch.bars.subList(0, index);
                                            } else {
                                                first = null;
                                            }
                                            if (index + 1 < scratch.bars.size()) {
                                                last = scratch.bars.subList(index + 1, scratch.bars.size());
                                            } else {
                                                last = null;
                                            }

                                            // replace contents of track
                                            ArrayList<Measure> copy = new ArrayList<>();

                                            // add the beginning
                                            if (first != null) {
                                                copy.addAll(first);
                                            }

                                            // add the middle
                                            ArrayList<Measure> added = measureSets.get(pos);
                                            // Padding gives every split track the same number of
                                            // pieces; for example, if one track splits into 3
                                            // pieces and another into 2, the second gets one extra
                                            // empty piece with the following signature and length.
                                            if (added.size() < maximum) {
                                                Measure original = scratch.bars.get(index);

                                                for (int i = 0, size = maximum - added.size(); i < size; i++) {
                                                    Measure payload = new Measure();
                                                    // An empty list means the split produced nothing, so
                                                    // the first padding bar stands in for the original
                                                    // with the new signature and length; once it is
                                                    // added, the list is no longer empty and later
                                                    // padding uses the following size.
                                                    if (added.isEmpty()) {
                                                        // copy of original with new time signature and measure length
                                                        Measure.copyFields(payload, original);
                                                        payload.timeSignature = stop;
                                                        payload.measureLength = start;
                                                    } else {
                                                        // after the first, every new measure is the following size
                                                        payload.timeSignature = timeSignature;
                                                        payload.measureLength = measureLength;
                                                        payload.width = original.width;
                                                        payload.staffType = original.staffType;
                                                        payload.accidentals = original.getAccidentals();
                                                    }

                                                    added.add(payload);
                                                }
                                            }
                                            copy.addAll(added);

                                            // add the tail
                                            if (last != null) {
                                                copy.addAll(last);
                                            }

                                            scratch.bars = copy;
                                        }
                                        // Advanced outside the size check, so pos keeps pace with
                                        // the one-list-per-track order.
                                        pos++;
                                    }

                                    doc.syncSwingMarks();
                                    Localization.expandBarsIfNeeded(doc);

                                    // Returning here skips the replacement loop, which would
                                    // otherwise re-sign the bars that now sit at the index.
                                    return;
                                }
                            }
                        }
                    }
                }

                // all notes fit: replace the measure in each track
                for (Staff track : doc.tracks)
                {
                    // Only tracks long enough to have a bar at the index are changed.
                    if (track.bars.size() > index)
                    {
                        Measure measure = track.bars.get(index);

                        // put modified result in the measure
                        Measure item = new Measure(measure);

                        // Each bar keeps its chords and gets the new signature and length, through
                        // a new Measure built from the old one rather than a change in place.
                        item.timeSignature = stop;
                        item.measureLength = start;

                        item.notes.clear();
                        item.notes.addAll(measure.notes); // this will happen even if note events clipped

                        item.auxNotes.clear();
                        item.auxNotes.addAll(measure.auxNotes); // this will happen even if note events clipped

                        // Removing and then inserting at the same index keeps the new bar in the
                        // old bar's position.
                        track.bars.remove(measure);
                        track.bars.add(index, item);
                    }
                }

                // These two calls follow any change to the bars, on this path as on the split
                // path.
                doc.syncSwingMarks();
                Localization.expandBarsIfNeeded(doc);
            }
        }
    }
}
