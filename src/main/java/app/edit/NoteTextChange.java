package app.edit;

import app.action.AbstractStep;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;
import app.ui3.ScoreLayout;

/**
 * Undoable edit of one measure's text. Mode 0 writes lyric (the rehearsal mark) and any other mode
 * writes title (the marking). stop writes oldText back into the same field.
 */
public final class NoteTextChange extends AbstractStep {
    public Score song;
    public int trackIndex; // 轨道索引
    public int measureIndex; // 小节索引
    public String oldText; // 旧的文本
    public String newText; // 新的文本
    public final int mode;

    public NoteTextChange(ScoreLayout callback, int mode) {
        super(callback);
        this.mode = mode;
    }

    // 执行修改
    public final void play() {
        switch (mode) {
            case 0 -> {
                // getNote yields null when either index is past the end, so trackIndex and
                // measureIndex must point at an existing bar before play or stop runs.
                var note = getMeasure();
                note.lyric = newText;
                callback.selectMeasure(note, false);
            } // 设置主要文本
            default -> {
                var note = getMeasure();
                note.title = newText;
                callback.selectMeasure(note, false);
            } // 设置次要文本
        }
    }

    public final void replay() {
        switch (mode) {
            case 0 -> play(); // 设置主要文本
            default -> play(); // 设置次要文本
        }
    }

    // 撤销操作
    public final void stop() {
        switch (mode) {
            case 0 -> {
                var note = getMeasure();
                note.lyric = oldText;
                callback.selectMeasure(note, false);
            } // 撤销设置主要文本
            default -> {
                var note = getMeasure();
                note.title = oldText;
                callback.selectMeasure(note, false);
            } // 撤销设置次要文本
        }
    }

    // 按轨道和小节索引取小节，越界时返回 null
    public final Measure getMeasure() {
        // Both branches are identical; mode only matters to the callers that pick the text field.
        // Only upper bounds are checked, so both indices are expected to be non-negative.
        return switch (mode) {
            case 0 -> {
                if (trackIndex < song.tracks.size()) {
                    Staff staff = song.tracks.get(trackIndex);
                    if (measureIndex < staff.bars.size()) {
                        Measure note = staff.bars.get(measureIndex);
                        yield note;
                    }
                }
                yield null;
            }
            default -> {
                if (trackIndex < song.tracks.size()) {
                    Staff staff = song.tracks.get(trackIndex);
                    if (measureIndex < staff.bars.size()) {
                        Measure note = staff.bars.get(measureIndex);
                        yield note;
                    }
                }
                yield null;
            }
        };

    }
}
