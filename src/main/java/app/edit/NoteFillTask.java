/*
 * Undoable fill of bar widths over a bar range in every track, with the score tempo also set
 * whenever the range starts at bar 0. Mode 0 comes from the activity constructor, which widens the
 * range over the following bars that share the starting width and snapshots all widths per track;
 * mode 1 comes from the TextView constructor and snapshots values for the given range. play writes
 * value across the range and stop restores the snapshot, each refreshing the tempo display through
 * the view when the range starts at bar 0.
 */
package app.edit;

import android.view.KeyEvent;
import android.widget.TextView;

import app.edit.undo.BaseEdit;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;
import app.util.ListUtils;

import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public final class NoteFillTask extends BaseEdit {

    /**
     * A TextView in mode 1 and a SongEditingActivity in mode 0; play, stop and fillRange cast it
     * to the matching type.
     */
    public final KeyEvent.Callback view;
    public final short value;
    public final int startIndex;
    /**
     * Last bar index of the range, inclusive; the mode 0 constructor can raise it past the given
     * bar.
     */
    public int endIndex;
    /**
     * Starts as the score tempo; in mode 0 it is replaced by the width of bar startIndex in the
     * first track that has that bar, and stop writes it back as the tempo.
     */
    public short originalValue; // 原始值
    /**
     * Mode 0 keeps one short[] of all bar widths per track, in track order; mode 1 entries are
     * read back as Integer by offset from startIndex.
     */
    public final ArrayList savedValues;
    /**
     * 0 for the activity constructor, 1 for the TextView constructor.
     */
    public final int mode;

    /**
     * @param view – 视图引用
     * @param value – 要设置的值
     * @param start – 起始小节索引
     * @param end – 结束小节索引
     */
    public NoteFillTask(Score data, TextView view, short value, int start, int end) {
        super(null, data);
        this.mode = 1;
        this.view = view;
        this.value = value;
        this.startIndex = start;
        this.endIndex = end;

        // 保存原始速度值
        originalValue = data.tempo;
        savedValues = new ArrayList<>();

        // 保存范围内的原始值列表
        int i = start;
        // The loop ends only once the index returned by appendRange passes endIndex.
        while (i <= endIndex) {
            i = ListUtils.appendRange(this.song.tempoAt(i), savedValues, i, 1);
        }
    }

    /**
     * @param view – 视图引用
     * @param value – 小节宽度或速度值
     * @param barIndex – 小节索引
     */
    public NoteFillTask(Score data, SongEditingActivity view, short value, int barIndex) {
        super(null, data);
        this.mode = 0;
        this.view = view;
        this.value = value;
        this.startIndex = barIndex;
        this.endIndex = barIndex;
        //保存原始值
        originalValue = data.tempo;
        for (Staff staff : data.tracks) {
            if (staff.bars.size() > this.startIndex) {
                Measure firstMeasure = staff.bars.get(this.startIndex);
                this.originalValue = firstMeasure.width;
                break;
            }
        }

        // 初始化savedValues列表
        if (this.startIndex == 0) {
            //处理起始小节在第一小节的特殊情况
            savedValues = new ArrayList<>();
            // Starting at bar 0 widens the range to the last bar of the longest track.
            for (Staff staff : data.tracks) {
                short[] widths = new short[staff.bars.size()];
                for (int i = 0; i < widths.length; i++) {
                    widths[i] = staff.bars.get(i).width;
                }
                savedValues.add(widths);
                endIndex = Math.max(endIndex, staff.bars.size() - 1);
            }
        } else {
            savedValues = new ArrayList<>();
            // 范围延伸到与原始值相同的连续小节
            for (Staff staff : data.tracks) {
                // Scans forward from the next bar while widths equal originalValue; endIndex
                // becomes the end of the longest such run over all tracks. Example: widths
                // 80,100,100,100,90 with startIndex 1 stop at index 4, giving endIndex 3.
                int i = this.startIndex;
                while (true) {
                    if (++i >= staff.bars.size()) {
                        endIndex = Math.max(staff.bars.size() - 1, endIndex);
                        break;
                    }
                    short barWidth = staff.bars.get(i).width;
                    if (barWidth != originalValue) {
                        endIndex = Math.max(i - 1, endIndex);
                        break;
                    }
                }
            }
            // Each track's full width array is saved, not just the range, and stop indexes it by
            // absolute bar number.
            for (Staff staff : data.tracks) {
                short[] widths = new short[staff.bars.size()];
                for (int i = 0; i < widths.length; i++) {
                    widths[i] = staff.bars.get(i).width;
                }
                savedValues.add(widths);
            }
        }
    }

    // 执行修改
    @Override
    public final void play() {
        switch (mode) {
            case 0 -> { // 小节宽度
                // 设置所有选定小节的宽度
                fillRange(this.value);
            }
            default -> {
                // 设置所有选定小节的速度
                for (Staff staff : this.song.tracks) {
                    for (int i = this.startIndex; i <= this.endIndex; i++) {
                        if (i < staff.bars.size()) {
                            Measure measure = staff.bars.get(i);
                            measure.width = this.value;
                        }
                    }
                }
                // Only a range starting at bar 0 also changes the score tempo and the displayed
                // text.
                if (startIndex == 0) {
                    this.song.tempo = this.value;
                    if (view != null)
                        ((TextView) view).setText("= " + (int) this.value);
                }
            }
        }
    }

    // 撤销操作
    @Override
    public final void stop() {
        switch (mode) {
            case 0 -> { // 小节宽度
                // 恢复原始小节宽度
                short originalValue = this.originalValue;

                // savedValues holds every track's widths whenever mode 0 is built.
                if (savedValues != null) {
                    // 恢复每个小节的原始宽度
                    for (int s = 0; s < this.song.tracks.size() && s < savedValues.size(); s++) {
                        Staff staff = this.song.tracks.get(s);
                        short[] savedWidths = (short[]) savedValues.get(s);
                        // The bound checks skip bars or tracks that are absent from the snapshot
                        // or the score.
                        for (int m = this.startIndex; m <= this.endIndex && m < staff.bars.size() && m < savedWidths.length; m++) {
                            staff.bars.get(m).width = savedWidths[m];
                        }
                    }
                    if (this.startIndex == 0) {
                        this.song.tempo = originalValue;
                        // 更新速度显示为原始值
                        ((SongEditingActivity) view).updateTempoDisplay();
                    }
                } else {
                    // 没有保存的值时按原始值填充
                    this.fillRange(originalValue);
                }
            }
            default -> {
                // 恢复所有选定小节的原始值
                for (Staff staff : this.song.tracks) {
                    for (int i = this.startIndex; i <= this.endIndex; i++) {
                        if (i < staff.bars.size()) {
                            Measure measure = staff.bars.get(i);
                            // Reads savedValues by offset from startIndex, so it needs an entry
                            // for each bar from startIndex to endIndex.
                            measure.width = (short) ((Integer) this.savedValues.get(i - this.startIndex)).intValue();
                        }
                    }
                }

                if (startIndex == 0) {
                    this.song.tempo = this.originalValue;
                    if (view != null)
                        ((TextView) view).setText("= " + (int) this.originalValue);
                }
            }
        }
    }

    /**
     * 将范围内所有小节设为给定值。
     * @param n – 要填充的宽度或速度值。
     */
    public void fillRange(short n) {
        for (Staff staff : this.song.tracks) {
            // 设置所有选定小节的宽度
            int endIdx = Math.min(this.endIndex, staff.bars.size() - 1);
            for (int i = this.startIndex; i <= endIdx; i++) {
                Measure measure = staff.bars.get(i);
                measure.width = n;
            }
        }
        if (startIndex == 0) {
            this.song.tempo = n;
            ((SongEditingActivity) view).updateTempoDisplay();
        }
    }
}
