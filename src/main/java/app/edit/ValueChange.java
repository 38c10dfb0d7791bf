package app.edit;

import app.action.AbstractStep;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;
import app.ui3.ScoreLayout;

/**
 * Undoable edit that writes one Measure field at the same bar index in every track. measureIndex is
 * used as that bar index. Mode 0 writes beatUnit and any other mode writes beats.
 */
public final class ValueChange extends AbstractStep {
    public Score song;
    public int measureIndex;
    public int newValue; // 新的值
    public int oldValue; // 旧的值
    public final int mode;

    public ValueChange(ScoreLayout callback, int mode) {
        super(callback);
        this.mode = mode;
    }

    // 执行修改
    @Override
    public final void play() {
        switch (mode) {
            case 0 -> setVelocity(newValue);
            default -> setVolume(newValue);
        }
    }

    @Override
    public final void replay() {
        switch (mode) {
            case 0 -> play();
            default -> play();
        }
    }

    // 撤销操作
    @Override
    public final void stop() {
        switch (mode) {
            case 0 -> setVelocity(oldValue);
            default -> setVolume(oldValue);
        }
    }

    // 设置所有轨道中该小节的 beatUnit
    public void setVelocity(int beatUnit) {
        // Ends as the bar from the last track long enough to have this index. If no track has it,
        // selectMeasure receives null.
        Measure measure = null;
        for (Staff staff : song.tracks) {
            if (staff.bars.size() > measureIndex) {
                measure = staff.bars.get(measureIndex);
                measure.beatUnit = beatUnit;
            }
        }
        callback.selectMeasure(measure, false);
    }

    // 设置所有轨道中该小节的 beats
    public void setVolume(int beats) {
        Measure measure = null;
        for (Staff staff : song.tracks) {
            if (staff.bars.size() > measureIndex) {
                measure = staff.bars.get(measureIndex);
                measure.beats = beats;
            }
        }
        callback.selectMeasure(measure, false);
    }
}
