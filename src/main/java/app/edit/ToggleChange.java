/*
 * Undoable toggle of the repeat-start or repeat-end flag, chosen by firstFlag, on the bar at index
 * in every track that has it; flipping twice restores the state, so play, replay and stop all run
 * the same toggle.
 */
package app.edit;

import app.action.AbstractStep;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;
import app.ui3.ScoreLayout;

public final class ToggleChange extends AbstractStep {
    public final Score song; // 歌曲对象
    public final int index; // 小节索引
    public final boolean firstFlag; // 是否为首标志

    public ToggleChange(ScoreLayout callback, Score song, int index, boolean firstFlag) {
        super(callback);
        this.song = song;
        this.index = index;
        this.firstFlag = firstFlag;
    }

    public final void play() {
        this.toggle();
    }

    public final void replay() {
        this.toggle();
    }

    public final void stop() {
        this.toggle();
    }

    // 切换所有轨道中该小节的标志
    public final void toggle() {
        // Tracks too short for index are skipped; the last bar found is selected, and null is
        // passed when no track has it.
        Measure measure = null;
        for (Staff s : this.song.tracks) {
            if (s.bars.size() > this.index) {
                measure = s.bars.get(this.index);
                if (this.firstFlag) {
                    measure.repeatStart = !measure.repeatStart;
                } else {
                    measure.repeatEnd = !measure.repeatEnd;
                }
            }
        }
        callback.selectMeasure(measure, false);
    }
}
