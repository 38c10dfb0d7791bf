/*
 * Swaps one score property between two stored values as an undoable edit. Kind 0 targets the
 * footer text and any other kind targets the key signature held in accidentals. play writes
 * newValue and stop writes oldValue. Each value is cast to String or KeySignature by kind, so a
 * value of the other type fails with ClassCastException. No layout rebuild happens here.
 */
package app.edit.undo;

import app.model.KeySignature;
import app.model.Score;

import app.ui3.ScoreLayout;

public final class FieldValueAction extends BaseEdit {

    public final int kind;
    public Object oldValue;
    public Object newValue;

    public FieldValueAction(ScoreLayout layout, Score song, int kind) {
        super(layout, song);
        this.kind = kind;
    }

    @Override
    public final void play() {
        switch (this.kind) {
            case 0:
                String footer = (String) this.newValue;
                this.song.footer = footer;
                return;
            // Every nonzero kind lands here, so kinds 1, 2 and up all set the key signature.
            default:
                KeySignature keySignature = (KeySignature) this.newValue;
                this.song.accidentals = keySignature;
                return;
        }
    }

    @Override
    public final void stop() {
        switch (this.kind) {
            case 0:
                String footer = (String) this.oldValue;
                this.song.footer = footer;
                return;
            default:
                KeySignature keySignature = (KeySignature) this.oldValue;
                this.song.accidentals = keySignature;
                return;
        }
    }
}
