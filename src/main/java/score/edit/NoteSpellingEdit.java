/*
 * Captures the note's pitch when constructed. Play writes the new pitch and accidental, stop
 * writes back the captured pitch and the caller-supplied oldRef, and replay repeats play.
 */
package score.edit;

import app.action.AbstractStep;

import app.model.Accidental;
import app.model.Note;

/**
 * Changes the spelling of a single note by replacing its pitch index and
 * accidental reference.
 */
public final class NoteSpellingEdit extends AbstractStep
{
    public final Note note;
    public final byte pitch;
    public final Accidental newRef;
    public final byte savedPitch;
    public final Accidental oldRef;

    public NoteSpellingEdit(Note note, Accidental oldRef, byte newPitch, Accidental newRef)
    {
        this.note = note;
        // The pitch is read at construction, so the edit must be built before the note is changed.
        this.savedPitch = note.pitch;
        this.pitch = newPitch;
        this.oldRef = oldRef;
        this.newRef = newRef;
    }

    @Override
    public void play()
    {
        note.pitch = pitch;
        note.accidental = newRef;
    }

    @Override
    public void replay()
    {
        play();
    }

    @Override
    public void stop()
    {
        note.pitch = savedPitch;
        note.accidental = oldRef;
    }
}
