/*
 * Overwrites a target chord with a source chord's notes, lyrics, duration, slur, ornament and
 * grace note type. The new duration is applied only if the measure still fits it. Stop restores
 * the target from the saved fields and puts the slur marks back on slurStart and slurEnd. When the
 * restored duration differs from the source's, stop redistributes the chord's layer across
 * measures. It builds measure templates from the track with the most bars, starting one measure
 * before the chord. The split result is then written back into the track, and measures are
 * cleared, dropped or appended as the new count requires.
 */
package score.edit;

import app.action.AbstractStep;

import app.model.Measure;
import app.model.BarlineType;
import app.model.BeamGrouping;
import app.model.Chord;
import app.model.FillType;
import app.model.KeySignature;
import app.model.MeasureTemplate;
import app.model.NoteType;
import app.model.Ornament;
import app.model.Score;
import music.Localization;
import app.model.SlurType;
import app.model.Staff;

import app.ui3.ScoreLayout;

import app.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces a chord's content with that of a source chord.  Undoing restores
 * the saved state and, when the duration changed, re-splits the layer's
 * notes into measures starting one measure before the chord.
 */
public final class MeasureRangeEdit extends AbstractStep
{
    public Chord target;
    public Chord source;
    /**
     * Restored into target.noteValue on undo, and compared with the source's value to decide
     * whether a re-split is needed.
     */
    public NoteType durationType;
    /**
     * Restored into target.dotCount on undo.
     */
    public int dotCount;
    /**
     * Restored into target.tupletCount on undo.
     */
    public int extraDots;
    /**
     * Restored into target.slurred on undo.
     */
    public boolean flagged;
    /**
     * Note list put back into target.notes on undo.
     */
    public ArrayList savedNotes;
    /**
     * Copied into target.lyrics on undo; null makes the restored lyrics null.
     */
    public ArrayList savedTies;
    /**
     * Value assigned to target.slur by play, instead of the source's slur.
     */
    public SlurType tupletRef;
    /**
     * Set to SLUR_NONE by play and back to SLUR_START by stop.
     */
    public Chord slurStart;
    /**
     * Set to SLUR_NONE by play and back to SLUR_END by stop.
     */
    public Chord slurEnd;
    /** The slur value restored on undo. */
    public SlurType savedSlur;
    /** The ornament restored on undo. */
    public Ornament savedOrnament;
    /** The grace note type restored on undo. */
    public int savedGraceNoteType;

    public MeasureRangeEdit(ScoreLayout callback)
    {
        super(callback);
    }

    @Override
    public void play()
    {
        // Keep the lyrics in step with the source when the chord changes
        // between rest and note.
        if (!target.isRest() && source.isRest())
        {
            // A note becoming a rest keeps its lyrics list object but empties it.
            if (target.lyrics != null)
                target.lyrics.clear();
        }
        else if (target.isRest() && !source.isRest())
        {
            // A rest becoming a note takes the source's lyrics, or null when the source has none.
            ArrayList lyr = source.lyrics;
            if (lyr == null)
            {
                target.lyrics = null;
            }
            else
            {
                if (target.lyrics == null)
                    target.lyrics = new ArrayList();
                else
                    target.lyrics.clear();
                target.lyrics.addAll(lyr);
            }
        }

        // Copy the source's notes.
        ArrayList targetNotes = target.notes;
        // The list object stays the same and only its contents are replaced, so other references
        // to target.notes see the new notes.
        targetNotes.clear();
        targetNotes.addAll(source.notes);

        // The measure holding the target supplies the total tick capacity used by the fit check
        // below.
        final Measure srcMeasure = callback.score.findMeasureOfNote(target);
        final short measureDuration = srcMeasure.timeSignature.getTicks();
        final byte layer = target.layer;

        int otherDuration = 0;
        // Layer 1 chords live in the measure's notes list, and any other layer lives in auxNotes.
        // Only the target's own layer is summed.
        if (layer == 1)
        {
            for (Object o : srcMeasure.notes)
            {
                Chord c = (Chord)o;
                if (c != target)
                    otherDuration += c.getDurationTicks();
            }
        }
        else
        {
            for (Object o : srcMeasure.auxNotes)
            {
                Chord c = (Chord)o;
                if (c != target)
                    otherDuration += c.getDurationTicks();
            }
        }

        // The source's duration is applied only if it fits in the measure.
        int newDuration = otherDuration + source.getDurationTicks();
        // If getTicks returns 1920 and the other chords take 1440, a source of 480 ticks gives
        // 1920 and fits. A source of 960 ticks gives 2400, so the target keeps its old duration.
        if (newDuration <= measureDuration)
        {
            target.noteValue = source.noteValue;
            target.dotCount = source.dotCount;
            target.tupletCount = source.tupletCount;
        }
        else if (target.isRest())
        {
            // A rest may still take a whole-note value.
            NoteType sv = source.noteValue;
            // When the source does not fit, only a rest adopting a whole-note value changes; its
            // dot and tuplet counts stay as they were.
            if (sv == NoteType.WHOLE)
                target.noteValue = sv;
        }

        target.slurred = source.slurred;
        target.slur = tupletRef;
        target.ornament = source.ornament;
        target.graceNoteType = source.graceNoteType;

        // Removes the slur marks from the chords at the slur's ends; stop sets them back to start
        // and end.
        if (slurStart != null)
            slurStart.slur = SlurType.SLUR_NONE;
        if (slurEnd != null)
            slurEnd.slur = SlurType.SLUR_NONE;

        callback.selectNote(target);
    }

    @Override
    public void replay()
    {
        play();
    }

    @Override
    public void stop()
    {
        // Restore the saved state
        target.notes.clear();
        target.notes.addAll(savedNotes);

        // The chained assignments restore the fields and also keep the restored values for the
        // comparison with the source below.
        NoteType undoNoteType = target.noteValue = durationType;
        int undoDotCount = target.dotCount = dotCount;
        int undoTupletCount = target.tupletCount = extraDots;

        target.slurred = flagged;
        // A null saved list makes the lyrics null; otherwise the saved entries are copied into a
        // new or cleared list.
        if (savedTies == null)
        {
            target.lyrics = null;
        }
        else
        {
            ArrayList lyr = target.lyrics;
            if (lyr == null)
                target.lyrics = new ArrayList();
            else
                lyr.clear();
            target.lyrics.addAll(savedTies);
        }
        Chord oldSource = source;
        target.slur = savedSlur;
        target.ornament = savedOrnament;
        target.graceNoteType = savedGraceNoteType;

        if (slurStart != null)
            slurStart.slur = SlurType.SLUR_START;
        if (slurEnd != null)
            slurEnd.slur = SlurType.SLUR_END;

        // Any difference in note value, dots or tuplets against the source means the measure
        // contents may have changed length, so the layer is split again.
        if (undoNoteType != oldSource.noteValue ||
                undoDotCount != oldSource.dotCount ||
                undoTupletCount != oldSource.tupletCount)
        {
            // Track of the chord; the re-split starts one measure before it
            Score score = callback.score;
            Staff track = score.trackOfNote(target);
            int targetMeasureIndex = score.measureIndexOfNote(target);
            // Starting one measure earlier is clamped at zero; index 3 becomes 2, and index 0
            // stays 0.
            if (targetMeasureIndex > 0)
                targetMeasureIndex--;
            byte layer = target.layer;
            // These notes are the ones redistributed by the split below.
            ArrayList layerNotes = track.notesInRange(targetMeasureIndex, layer);
            // The first collected note is given the target's layer before splitting.
            if (layerNotes.size() > 0)
                ((Chord)layerNotes.get(0)).layer = layer;

            // The longest track supplies the measure templates
            Staff testLongest = null;
            // The track with the most bars wins, and on a tie the earlier track is kept.
            for (Object o : score.tracks)
            {
                Staff testTrack = (Staff)o;
                if (testLongest == null || testTrack.bars.size() > testLongest.bars.size())
                    testLongest = testTrack;
            }

            ArrayList keys = new ArrayList();
            ArrayList templates = new ArrayList();

            // Build a template for each measure from the start index onward
            for (int idx = targetMeasureIndex; idx < testLongest.bars.size(); idx++)
            {
                Measure tbar = testLongest.bars.get(idx);

                MeasureTemplate t = new MeasureTemplate();
                // Past the end of this track, the staff type comes from the track's last measure;
                // an empty track leaves the template's default.
                if (idx < track.bars.size())
                {
                    Measure bar = track.bars.get(idx);
                    t.staffType = bar.staffType;
                }
                else
                {
                    if (track.bars.size() > 0)
                    {
                        Measure bar = (Measure)ListUtils.fromEnd(1, track.bars);
                        t.staffType = bar.staffType;
                    }
                }
                t.width = tbar.width;
                t.timeSignature = tbar.timeSignature;
                t.measureLength = tbar.measureLength;
                // Accidentals are copied directly only when both tracks hold the identical key
                // signature object; otherwise they are set in the block below.
                if (track.keySignature == testLongest.keySignature)
                    t.accidentals = tbar.getAccidentals();
                t.repeatStart = tbar.repeatStart;
                t.hidden = tbar.hidden;
                t.ghost = tbar.ghost;
                BeamGrouping beamGrouping = tbar.getBeamGrouping();
                if (beamGrouping == null)
                    beamGrouping = BeamGrouping.NONE;
                t.beamGrouping = beamGrouping;
                FillType clef = tbar.getClef();
                if (clef == null)
                    clef = FillType.NONE;
                t.clef = clef;
                t.endingNumber = tbar.endingNumber;
                t.marker = tbar.marker;
                t.repeatEnd = tbar.repeatEnd;
                t.beatUnit = tbar.beatUnit;
                t.barline = tbar.barline;
                t.beats = tbar.beats;
                t.title = tbar.title;

                templates.add(t);
            }

            // With a different key signature, use the track's own accidentals
            // and respell those of the longest track's further measures
            if (track.keySignature != testLongest.keySignature)
            {
                for (int idx = targetMeasureIndex; idx < track.bars.size(); idx++)
                {
                    Measure t = track.bars.get(idx);
                    ((MeasureTemplate)templates.get(idx - targetMeasureIndex)).accidentals = t.getAccidentals();
                }
                for (int idx = track.bars.size(); idx < testLongest.bars.size(); idx++)
                {
                    Measure bar = testLongest.bars.get(idx);
                    keys.add(bar.getAccidentals());
                }

                int keyDifference = Localization.compareKeys(testLongest.keySignature, track.keySignature);
                ArrayList revisedKeys = Localization.respellKeySequence(keys, keyDifference, testLongest.keySignature, track.keySignature);

                int offset = track.bars.size() - targetMeasureIndex;
                for (int i = 0; i < revisedKeys.size(); i++)
                {
                    ((MeasureTemplate)templates.get(i + offset)).accidentals = (KeySignature)revisedKeys.get(i);
                }
            }

            // Fallback template when there are none
            if (templates.isEmpty())
            {
                MeasureTemplate t = new MeasureTemplate();
                t.width = score.tempo;
                t.timeSignature = score.usePickupMeasure ? score.pickupTimeSignature : score.timeSignature;
                t.measureLength = score.format.style;
                t.accidentals = track.keySignature;
                t.staffType = track.clef;
                t.repeatStart = false;
                t.repeatEnd = false;
                t.beatUnit = 1;
                t.barline = BarlineType.BARLINE_SINGLE;
                t.beats = 1;
                templates.add(t);
            }

            // A pickup measure at the start is followed by a regular measure
            if (targetMeasureIndex == 0 && templates.size() == 1 && score.usePickupMeasure)
            {
                MeasureTemplate t = new MeasureTemplate();
                t.width = score.tempo;
                t.timeSignature = score.timeSignature;
                t.measureLength = score.format.style;
                t.accidentals = track.keySignature;
                t.staffType = track.clef;
                t.repeatStart = false;
                t.repeatEnd = false;
                t.beatUnit = 1;
                t.barline = BarlineType.BARLINE_SINGLE;
                t.beats = 1;
                templates.add(t);
            }

            // The split returns new Measure objects in template order, holding the layer's notes
            // distributed by the templates.
            ArrayList split = Measure.splitIntoMeasures(layerNotes, templates, false);

            // Copy the split measures into the track's existing measures
            int trackMeasureCount = track.bars.size() - targetMeasureIndex;
            if (trackMeasureCount == 0)
                trackMeasureCount = 1;
            // Only the overlap between split results and existing measures is copied field by
            // field into the track's own Measure objects.
            int splitCount = Math.min(split.size(), trackMeasureCount);
            for (int index = 0; index < splitCount; index++)
            {
                Measure tm = track.bars.get(index + targetMeasureIndex);
                Measure at = (Measure)split.get(index);
                tm.width = at.width;
                tm.timeSignature = at.timeSignature;
                tm.accidentals = at.getAccidentals();
                tm.staffType = at.staffType;
                // Each moved chord's bar reference is pointed at the track measure so it matches
                // the list holding it.
                if (layer == 1)
                {
                    tm.notes.clear();
                    tm.notes.addAll(at.notes);
                    for (Object o : tm.notes)
                        ((Chord)o).bar = tm;
                }
                else
                {
                    tm.auxNotes.clear();
                    tm.auxNotes.addAll(at.auxNotes);
                    for (Object o : tm.auxNotes)
                        ((Chord)o).bar = tm;
                }
            }
            // With fewer split measures than existing ones, this layer is emptied in the leftover
            // measures of the range.
            if (split.size() < trackMeasureCount)
            {
                // Clear this layer from the remaining measures of the range
                for (int idx = split.size() + targetMeasureIndex; idx < targetMeasureIndex + trackMeasureCount; idx++)
                {
                    Measure tm = track.bars.get(idx);
                    if (layer == 1)
                        tm.notes.clear();
                    else
                        tm.auxNotes.clear();
                }

                // Then drop trailing empty measures
                int lastIndex = track.lastFilledBarIndex();
                int idx = track.bars.size() - 1;
                while (lastIndex == -1 && idx >= targetMeasureIndex + splitCount)
                {
                    Measure bar = track.bars.get(idx);
                    if (!bar.isEmpty() || bar.hidden)
                        break;
                    track.bars.remove(idx);
                    idx--;
                }
            }
            else if (split.size() > trackMeasureCount)
            {
                // Append the extra measures
                List newSplitMeasures = split.subList(trackMeasureCount, split.size());
                // The split's own Measure objects become track measures.
                track.bars.addAll(newSplitMeasures);
            }
        }

        // The target is selected after undo, matching play.
        callback.selectNote(target);
    }
}
