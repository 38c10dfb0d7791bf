/*
 * Records each chord's current spanMarks when constructed, then play either sets flagBits on every
 * chord after first removing the clearMask bits, or clears flagBits, depending on setFlags. Replay
 * repeats play, and stop writes the recorded values back in the same order.
 */
package score.edit;

import app.action.AbstractStep;

import app.model.Chord;

import java.util.ArrayList;

/**
 * Applies or clears a bitmask of flags on a set of chords.  The previous
 * flags are saved so the edit can be undone by restoring them.
 */
public final class ChordFlagsEdit extends AbstractStep
{
    public final ArrayList chords;
    public final ArrayList savedFlags;
    public final int flagBits;
    public final boolean setFlags;
    public final int clearMask;

    public ChordFlagsEdit(ArrayList chords, int flagBits, boolean setFlags,
        int clearMask)
    {
        this.chords = new ArrayList(chords);
        this.flagBits = flagBits;
        this.setFlags = setFlags;
        // Bits present in both masks are removed from clearMask, so they end up set rather than
        // cleared; e.g. flagBits 0b0011 and clearMask 0b0110 give 0b0100.
        this.clearMask = ~flagBits & clearMask;

        savedFlags = new ArrayList();
        for (Object o : chords)
        {
            Chord c = (Chord)o;
            savedFlags.add(c.spanMarks);
        }
    }

    @Override
    public void play()
    {
        for (Object o : chords)
        {
            Chord c = (Chord)o;
            int flags = c.spanMarks;
            // Worked example with the masks above: flags 0b0101 become (0b0101 & 0b1011) | 0b0011
            // = 0b0011.
            if (setFlags)
                flags = (flags & ~clearMask) | flagBits;
            else
                flags &= ~flagBits;
            c.spanMarks = flags;
        }
    }

    @Override
    public void replay()
    {
        play();
    }

    @Override
    public void stop()
    {
        for (int i = 0; i < chords.size(); i++)
        {
            Chord c = (Chord)chords.get(i);
            // Index i pairs each chord with the value saved for it, which relies on the copied
            // list keeping the constructor's order; the boxed Integer is unboxed here.
            c.spanMarks = (Integer)savedFlags.get(i);
        }
    }
}
