package app.chord;

import app.action.AbstractStep;
import app.model.Chord;
import app.model.ChordSymbol;
import app.ui3.ScoreLayout;

/**
 * Undoable step that sets (or clears, with a null newSymbol) the chord symbol attached to a chord.
 * stop puts back the symbol the chord had before.
 */
public final class ChordSymbolAddCommand extends AbstractStep {
    public Chord chord;
    public ChordSymbol oldSymbol;
    public ChordSymbol newSymbol;

    public ChordSymbolAddCommand(ScoreLayout callback) {
        super(callback);
    }

    @Override
    public void play() {
        chord.extras = newSymbol;
        callback.rebuildLayout();
        // The chord stays selected, so the chord panel's next key (a type after the root) edits it.
        callback.selectNote(chord);
    }

    @Override
    public void replay() {
        play();
    }

    @Override
    public void stop() {
        chord.extras = oldSymbol;
        callback.rebuildLayout();
        callback.selectNote(chord);
    }
}
