/*
 * Undoable step that gives each non-rest chord in items one extra, empty lyric line. Play and
 * replay append an empty string to each such chord, and stop removes the last lyric of each such
 * chord, so stop expects an earlier play over the same, unchanged list.
 */
package editor.ops;

import app.action.AbstractStep;
import app.model.Chord;
import app.ui3.ScoreLayout;

import java.util.ArrayList;

// Appends an empty lyric line to every chord that is not a rest.
public final class EmptyTextInserter extends AbstractStep {
    
    /**
     * Raw list whose elements are each cast to Chord, so any other element type throws
     * ClassCastException.
     */
    public ArrayList items;

    @Override
    public final void play() {
        ArrayList notes = this.items;
        int n = notes.size();
        for (int i = 0; i < n; i++) {
            Chord note = (Chord) notes.get(i);
            if (!note.isRest()) {
                // A chord with no lyric list gets a new one, so a first play on a bare chord
                // leaves its lyrics as a single empty string.
                if (note.lyrics == null) {
                    note.lyrics = new ArrayList();
                }
                note.lyrics.add("");
            }
        }
        return;
    }

    @Override
    public final void replay() {
        play();
        return;
    }

    @Override
    public final void stop() {
        ArrayList notes = this.items;
        int n = notes.size();
        for (int i = 0; i < n; i++) {
            Chord note = (Chord) notes.get(i);
            if (!note.isRest()) {
                note.lyrics.remove(note.lyrics.size() - 1);
            }
        }
        return;
    }

    public EmptyTextInserter(ScoreLayout layout) {
        super(layout);
        return;
    }
}
