/*
 * Step that changes one property of a chord. kind is fixed by the constructor overload: 0 for note
 * value, 1 for dot count, 2 for tuplet count, 3 for the first note's accidental, 4 for the slur.
 * Each constructor captures the old values that its kind needs. play applies the new value and,
 * for kinds 0 to 2, reverts it when fitsInMeasure reports an overflow; stop writes back the
 * captured values. Both end by selecting the chord on the layout.
 */
package score.edit;

import app.action.AbstractStep;
import app.model.Accidental;
import app.model.Chord;
import app.model.Measure;
import app.model.Note;
import app.model.NoteType;
import app.ui3.ScoreLayout;

import java.util.List;

/**
 * An undoable action.
 */
public final class NoteEditAction extends AbstractStep {
    public int newSpan;
    public final Chord beat;
    public NoteType newState;
    public int oldSpan;
    public int oldCount;
    public int newCount;
    public boolean wasEnabled;
    public final int kind;
    public boolean enabled;
    public Accidental oldEffect;
    public NoteType oldState;
    public Accidental newEffect;

    public NoteEditAction(ScoreLayout layout, Chord beat, NoteType beatType) {
        super(layout);
        this.kind = 0;
        this.beat = beat;
        this.oldState = beat.noteValue;
        this.oldCount = beat.dotCount;
        this.oldSpan = beat.tupletCount;
        // Reads the first note of the chord, so beat.notes must not be empty here or in kind 3.
        this.oldEffect = ((Note) beat.notes.get(0)).accidental;
        this.wasEnabled = beat.slurred;
        this.newState = beatType;
    }

    public NoteEditAction(ScoreLayout layout, Chord beat, int dotCount) {
        super(layout);
        this.kind = 1;
        this.beat = beat;
        this.oldCount = beat.dotCount;
        this.oldSpan = beat.tupletCount;
        this.newCount = dotCount;
    }

    public NoteEditAction(ScoreLayout layout, Chord beat, int tupletCount, app.util.DurationKind durationKind) {
        super(layout);
        this.kind = 2;
        this.beat = beat;
        this.oldCount = beat.dotCount;
        this.oldSpan = beat.tupletCount;
        this.newSpan = tupletCount;
    }

    public NoteEditAction(ScoreLayout layout, Chord beat, Accidental accidental) {
        super(layout);
        this.kind = 3;
        this.beat = beat;
        this.oldEffect = ((Note) beat.notes.get(0)).accidental;
        this.newEffect = accidental;
    }

    public NoteEditAction(ScoreLayout layout, Chord beat) {
        super(layout);
        this.kind = 4;
        this.beat = beat;
        boolean slurred = beat.slurred;
        this.wasEnabled = slurred;
        // The new slur state is the opposite of the current one and is fixed at construction, so
        // replay sets the same value again rather than toggling.
        this.enabled = !slurred;
    }

    @Override
    public final void play() {
        Chord beat = this.beat;
        int kind = this.kind;
        if (kind == 0) {
            beat.noteValue = this.newState;
            if (!fitsInMeasure()) {
                beat.noteValue = this.oldState;
            }
        } else {
            int oldSpan = this.oldSpan;
            int oldCount = this.oldCount;
            if (kind == 1) {
                beat.dotCount = this.newCount;
                // Setting dots resets the tuplet count to 1, and setting tuplets resets the dot
                // count to 1, so the two never combine. On overflow, both original values come
                // back.
                beat.tupletCount = 1;
                if (!fitsInMeasure()) {
                    beat.dotCount = oldCount;
                    beat.tupletCount = oldSpan;
                }
            } else if (kind == 2) {
                beat.tupletCount = this.newSpan;
                beat.dotCount = 1;
                if (!fitsInMeasure()) {
                    beat.dotCount = oldCount;
                    beat.tupletCount = oldSpan;
                }
            } else if (kind == 3) {
                ((Note) beat.notes.get(0)).accidental = this.newEffect;
            } else if (kind == 4) {
                // A slur is applied only when a previous chord exists and is not a rest; otherwise
                // slurred is left alone, yet stop still writes wasEnabled.
                Chord previousNote = this.callback.score.previousNote(beat);
                if (previousNote != null && !previousNote.isRest()) {
                    beat.slurred = enabled;
                }
            }
        }
        this.callback.selectNote(beat);
    }

    @Override
    public final void replay() {
        play();
    }

    @Override
    public final void stop() {
        Chord beat = this.beat;
        int kind = this.kind;
        if (kind == 0) {
            beat.noteValue = oldState;
        } else {
            int oldSpan = this.oldSpan;
            int oldCount = this.oldCount;
            if (kind == 1) {
                beat.dotCount = oldCount;
                beat.tupletCount = oldSpan;
            } else if (kind == 2) {
                beat.tupletCount = oldSpan;
                beat.dotCount = oldCount;
            } else if (kind == 3) {
                ((Note) beat.notes.get(0)).accidental = oldEffect;
            } else if (kind == 4) {
                beat.slurred = wasEnabled;
            }
        }
        this.callback.selectNote(beat);
    }

    public final boolean fitsInMeasure() {
        // The measure is looked up in the score first, with the chord's own bar as the fallback;
        // if neither exists, the edit counts as not fitting and is reverted.
        Measure bar = this.callback.score.findMeasureOfNote(this.beat);

        if (bar == null) {
            bar = this.beat.bar;
        }

        if (bar == null) {
            return false;
        }

        // For example, with a capacity of 16 and the other chords totalling 12, a new duration of
        // 4 fits and a duration of 5 does not.
        short beatsCapacity = bar.timeSignature.getTicks();
        int duration = 0;
        // Layer 1 chords are summed from bar.notes and all other layers from bar.auxNotes. This
        // chord is skipped so that its new duration is counted only once, below.
        if (this.beat.layer == 1) {
            for (Chord other : (List<Chord>) bar.notes) {
                if (other != this.beat) {
                    duration += other.getDurationTicks();
                }
            }
        } else {
            for (Chord other : (List<Chord>) bar.auxNotes) {
                if (other != this.beat) {
                    duration += other.getDurationTicks();
                }
            }
        }
        // Allow exact fill; reject overflow
        return this.beat.getDurationTicks() + duration <= beatsCapacity;
    }
}
