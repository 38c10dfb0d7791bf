package app.chord;

import app.action.AbstractStep;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.Measure;
import app.ui3.ScoreLayout;

/**
 * Undoable step that replaces the chord symbol of a measure that has the same position
 * (halfBeatIndex) as symbol. Without one, symbol is added. stop restores the earlier state.
 * The chord it was typed on stays selected, so the chord panel's next key edits the symbol too.
 */
public final class ChordSymbolEditCommand extends AbstractStep {
    public Measure measure;
    public ChordSymbol symbol;
    public ChordSymbol oldSymbol;
    public Chord chord;
    public int index = -1;

    public ChordSymbolEditCommand(ScoreLayout callback) {
        super(callback);
    }

    @Override
    public void play() {
        index = -1;
        oldSymbol = null;
        for (int i = 0; i < measure.ornaments.size(); i++) {
            ChordSymbol current = (ChordSymbol) measure.ornaments.get(i);
            if (current.halfBeatIndex == symbol.halfBeatIndex) {
                index = i;
                oldSymbol = current;
                break;
            }
        }
        if (index >= 0) {
            measure.ornaments.set(index, symbol);
        } else {
            measure.ornaments.add(symbol);
        }
        callback.rebuildLayout();
        callback.selectNote(chord);
    }

    @Override
    public void replay() {
        play();
    }

    @Override
    public void stop() {
        if (index >= 0) {
            measure.ornaments.set(index, oldSymbol);
        } else {
            measure.ornaments.remove(symbol);
        }
        callback.rebuildLayout();
        callback.selectNote(chord);
    }
}
