/*
 * Switches the score's swing mode and swing ratio between an old and a new pair as an undoable
 * edit. play applies newMode and newIndex, and stop applies oldMode and oldIndex. Both update the
 * editor's tempo display when an editor is attached.
 */
package app.edit.undo;

import app.model.QuantizeMode;
import app.model.Score;

import app.ui3.ScoreLayout;

import com.sc.scorecreator.SongEditingActivity;

public final class ModeChangeAction extends BaseEdit {

    public SongEditingActivity editor;
    public QuantizeMode oldMode;
    public int oldIndex;
    public QuantizeMode newMode;
    public int newIndex;

    public ModeChangeAction(ScoreLayout layout, Score song) {
        super(layout, song);
    }

    public final void play() {
        Score song = this.song;
        QuantizeMode mode = this.newMode;
        // A null mode falls back to QuantizeMode.OFF, so this edit never writes null into
        // song.swing.
        if (mode == null) {
            mode = QuantizeMode.OFF;
        }

        song.swing = mode;
        song.setSwingRatio(this.newIndex);
        SongEditingActivity activity = this.editor;
        // editor is optional. Without it only the model changes.
        if (activity != null) {
            activity.updateTempoDisplay();
        }

    }

    public final void stop() {
        Score song = this.song;
        QuantizeMode mode = this.oldMode;
        if (mode == null) {
            mode = QuantizeMode.OFF;
        }

        song.swing = mode;
        song.setSwingRatio(this.oldIndex);
        SongEditingActivity activity = this.editor;
        if (activity != null) {
            activity.updateTempoDisplay();
        }

    }
}
