/*
 * Shifts every note of the given chords, and of their grace notes, seven pitch positions up or
 * down, but only when all resulting pitches stay within 0 to 28. Play does the range check first
 * and records the outcome both in valid and in extras under "allNotesTransposed". Replay and stop
 * consult that flag, so a rejected transposition leaves notes untouched in both directions. The
 * chords and up fields must be set before play is called.
 */
package score.edit;

import app.action.AbstractStep;

import app.model.Chord;
import app.model.Note;

import app.ui3.ScoreLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Transposes all notes of a set of chords up or down by seven positions.
 * The transposition is only applied if every pitch stays within the
 * range 0 to 28.
 */
public final class KeyTransposeEdit extends AbstractStep
{
    public boolean valid;
    public ArrayList chords;
    public boolean up;

    public KeyTransposeEdit(ScoreLayout callback)
    {
        super(callback);
    }

    @Override
    public void play()
    {
        valid = true;
        // Up shifts by +7, down by -7; stop later applies the opposite sign.
        final int amount = up ? 7 : -7;
        for (Object o : chords)
        {
            Chord c = (Chord)o;
            // The main notes and grace notes of non-rest chords are range-checked here.
            if (!c.isRest())
            {
                for (Object on : c.notes)
                {
                    Note note = (Note)on;
                    int newPitch = note.pitch + amount;
                    // Pitch 25 moved up gives 32, which is 29 or more and rejects the whole edit;
                    // pitch 3 moved down gives -4, which is also rejected.
                    if (newPitch < 0 || newPitch >= 29)
                    {
                        valid = false;
                        break;
                    }
                }
                // Grace notes are only checked once the chord's main notes have all passed.
                if (valid && c.graceNotes != null)
                {
                    for (Chord gc : (List<Chord>)c.graceNotes)
                    {
                        for (Object on : gc.notes)
                        {
                            int newPitch = ((Note)on).pitch + amount;
                            if (newPitch < 0 || newPitch >= 29) valid = false;
                        }
                    }
                }
            }
            // Checking stops at the first chord that fails, because one out-of-range pitch cancels
            // the whole edit.
            if (!valid) break;
        }
        if (valid) transposeBy(amount);
        // A new map replaces extras on each play, so it always reflects the latest check.
        HashMap map = new HashMap();
        map.put("allNotesTransposed", valid);
        extras = map;
    }

    @Override
    public void replay()
    {
        if (valid) transposeBy(up ? 7 : -7);
    }

    @Override
    public void stop()
    {
        // Undo shifts by the opposite amount, restoring the original pitches exactly because play
        // only moved them when every pitch was in range.
        if (valid) transposeBy(up ? -7 : 7);
    }

    public void transposeBy(int amount)
    {
        for (Object o : chords)
        {
            Chord c = (Chord)o;
            if (!c.isRest())
            {
                for (Object on : c.notes)
                {
                    Note note = (Note)on;
                    note.pitch += amount;
                }
                if (c.graceNotes != null && c.graceNotes.size() > 0)
                {
                    for (Chord gc : (List<Chord>)c.graceNotes)
                    {
                        for (Object on : gc.notes)
                        {
                            Note note = (Note)on;
                            note.pitch += amount;
                        }
                    }
                }
            }
        }
        // The shifted chords become the selection, so both apply and undo leave them selected.
        callback.selectNotes(chords);
    }
}
