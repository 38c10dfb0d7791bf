/*
 * Swaps one header text field of the score between oldText and newText as an undoable edit. Kind 0
 * is composerNote, kind 1 is extraInfo, and any other kind is tempoText. play writes newText and
 * stop writes oldText. Each then refreshes the matching view, header labels for the first two
 * kinds and the tempo display for the rest. editor is used with no null check, so it must be set
 * before either call.
 */
package app.edit.undo;

import app.model.Score;

import app.ui3.ScoreLayout;

import com.sc.scorecreator.SongEditingActivity;

public final class TextFieldEditAction extends BaseEdit {

    public final int kind;
    public String oldText;
    public SongEditingActivity editor;
    public String newText;

    public TextFieldEditAction(ScoreLayout layout, Score song, int kind) {
        super(layout, song);
        this.kind = kind;
    }

    @Override
    public final void play() {
        switch (this.kind) {
            case 0:
                this.song.composerNote = this.newText;
                this.editor.updateHeaderLabels();
                return;
            case 1:
                this.song.extraInfo = this.newText;
                this.editor.updateHeaderLabels();
                return;
            // Every kind other than 0 and 1 edits the tempo text. That is why it refreshes the
            // tempo display instead of the header labels.
            default:
                this.song.tempoText = this.newText;
                this.editor.updateTempoDisplay();
                return;
        }
    }

    @Override
    public final void stop() {
        switch (this.kind) {
            case 0:
                this.song.composerNote = this.oldText;
                this.editor.updateHeaderLabels();
                return;
            case 1:
                this.song.extraInfo = this.oldText;
                this.editor.updateHeaderLabels();
                return;
            default:
                this.song.tempoText = this.oldText;
                this.editor.updateTempoDisplay();
                return;
        }
    }
}
