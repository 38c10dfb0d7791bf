/*
 * Reversible property change with two forms. TYPE_MEASURE swaps a bar's staffType between oldValue
 * and newValue, finding the bar in a Score by track and bar index on each call. TYPE_TRACK sets a
 * staff's semitones and name, and stop restores the earlier ones.
 */
package app.edit;

import app.action.AbstractStep;
import app.model.Measure;
import app.model.Mood;
import app.model.Score;
import app.model.Staff;

import app.ui3.ScoreLayout;

import java.io.Serializable;

public final class PropertyCommand extends AbstractStep {

    public static final int TYPE_MEASURE = 0;
    public static final int TYPE_TRACK = 1;

    public final int type;
    public Serializable target;

    public Object oldValue;
    public Object newValue;
    // For TYPE_TRACK these hold the new and the previous semitones.
    public int barIndex;
    public int trackIndex;

    /**
     * Measure form: the caller fills target with a Score and sets both indices and both Mood
     * values.
     */
    public PropertyCommand(ScoreLayout callback) {
        super(callback);
        type = TYPE_MEASURE;
    }

    /**
     * Captures the staff's current semitones and name as the values that stop restores.
     */
    public PropertyCommand(Staff staff, int semitones, String name) {
        super();
        type = TYPE_TRACK;
        target = staff;
        trackIndex = staff.semitones;
        barIndex = semitones;
        oldValue = staff.name;
        newValue = name;
    }

    /**
     * Returns null when either index is past the end, in which case play and stop do nothing. Only
     * upper bounds are checked, so both indices must be non-negative.
     */
    public Measure findBar() {
        int barIndex = this.barIndex;
        int trackIndex = this.trackIndex;
        Score song = (Score) target;

        if (trackIndex < song.tracks.size()) {
            Staff track = song.tracks.get(trackIndex);
            if (barIndex < track.bars.size()) {
                Measure bar = track.bars.get(barIndex);
                return bar;
            }
        }

        return null;
    }

    @Override
    public void play() {
        switch (type) {
            case TYPE_TRACK: {
                Staff staff = (Staff) target;
                staff.setSemitones(barIndex);
                staff.setName((String) newValue);
                break;
            }
            case TYPE_MEASURE:
            default: {
                // The bar is looked up each time rather than stored, so whatever bar currently
                // sits at those indices is the one changed.
                Measure bar = findBar();
                if (bar != null) {
                    bar.staffType = (Mood) newValue;
                    callback.selectMeasure(bar, false);
                }
                break;
            }
        }
    }

    @Override
    public void replay() {
        play();
    }

    @Override
    public void stop() {
        switch (type) {
            case TYPE_TRACK: {
                Staff staff = (Staff) target;
                staff.setSemitones(trackIndex);
                staff.setName((String) oldValue);
                break;
            }
            case TYPE_MEASURE:
            default: {
                Measure bar = findBar();
                if (bar != null) {
                    bar.staffType = (Mood) oldValue;
                    callback.selectMeasure(bar, false);
                }
                break;
            }
        }
    }
}
