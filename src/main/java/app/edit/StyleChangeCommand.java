/*
 * Sets the clef of the bar at one index in every staff, and undoes the change bar by bar. The bars
 * and their earlier clefs are captured once at construction, so play and stop act on those same
 * Measure objects even if bars are later inserted or removed.
 */
package app.edit;

import app.action.AbstractStep;
import app.model.FillType;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;

import java.util.ArrayList;

public final class StyleChangeCommand extends AbstractStep {

    public final int index;
    public final FillType style;
    public final ArrayList bars;
    public final ArrayList previousStyles;

    public StyleChangeCommand(Score song, int index, FillType style) {
        this.index = index;
        // A null style is stored as FillType.NONE.
        this.style = style != null ? style : FillType.NONE;

        bars = new ArrayList();
        previousStyles = new ArrayList();
        for (Staff staff : song.tracks) {
            // A negative index, or a staff too short for it, adds nothing; bars and previousStyles
            // stay aligned by position for stop.
            if (index >= 0 && staff.bars.size() > index) {
                Measure bar = staff.bars.get(index);
                bars.add(bar);
                previousStyles.add(bar.getClef());
            }
        }
    }

    @Override
    public void play() {
        ArrayList bars = this.bars;
        int n = bars.size();
        for (int i = 0; i < n; i++) {
            Measure bar = (Measure) bars.get(i);
            bar.setClef(style);
        }
    }

    @Override
    public void replay() {
        play();
    }

    @Override
    public void stop() {
        for (int i = 0; i < bars.size(); i++) {
            Measure bar = (Measure) bars.get(i);
            bar.setClef((FillType) previousStyles.get(i));
        }
    }
}
