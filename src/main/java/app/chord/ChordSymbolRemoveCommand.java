package app.chord;

import app.action.AbstractStep;
import app.model.ChordSymbol;
import app.model.Measure;
import app.ui3.ScoreLayout;

/**
 * Undoable step that removes the chord symbol at position index of a measure's symbols. An index
 * of -1 (no symbol with symbolId) removes nothing.
 */
public final class ChordSymbolRemoveCommand extends AbstractStep {
    public Measure measure;
    public int symbolId;
    public int index;
    public ChordSymbol symbol;

    public ChordSymbolRemoveCommand(ScoreLayout callback) {
        super(callback);
    }

    @Override
    public void play() {
        if (index >= 0) {
            measure.ornaments.remove(index);
        }
        callback.rebuildLayout();
    }

    @Override
    public void replay() {
        play();
    }

    @Override
    public void stop() {
        if (index >= 0) {
            measure.ornaments.add(index, symbol);
        }
        callback.rebuildLayout();
    }
}
