/*
 * Applies a page-format and bar-length change as an undoable edit. play copies left, top, bottom,
 * height, baseline and style from settings into song.format. stop writes the saved fields back,
 * putting right into height and gap into baseline. Both then set measureLength on each staff's
 * leading bars to the chosen style and ask the layout to rebuild. So settings and the saved fields
 * must be filled in before either call.
 */
package app.edit.undo;

import app.model.Duration;
import app.model.Measure;
import app.model.ScoreRect;
import app.model.Score;
import app.model.Staff;

import app.ui3.ScoreLayout;

import java.util.Iterator;

public final class ChordStyleAction extends BaseEdit {

    public ScoreRect settings;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float gap;
    public Duration style;

    public ChordStyleAction(ScoreLayout layout, Score song) {
        super(layout, song);
    }

    public final void play() {
        Score song = this.song;
        ScoreRect format = song.format;
        format.left = this.settings.left;
        format.top = this.settings.top;
        format.bottom = this.settings.bottom;
        format.height = this.settings.height;
        format.baseline = this.settings.baseline;
        format.style = this.settings.style;
        // A pickup bar keeps its own length
        int swingEnd = song.pickupTimeSignature != null ? 1 : 0;
        Iterator trackIter = song.tracks.iterator();

        while(trackIter.hasNext()) {
            Staff staff = (Staff)trackIter.next();

            // Starting at swingEnd skips bar 0 when a pickup exists. For example, with a pickup
            // the loop begins at index 1.
            for(int barIndex = swingEnd; barIndex < staff.bars.size(); ++barIndex) {
                Measure bar = staff.bars.get(barIndex);
                // The loop stops at the first bar whose time signature differs from the score's,
                // so only the leading run in the main meter changes. For example, bars 1–3 in the
                // score's meter followed by a different meter at bar 4 leaves bar 4 onward
                // untouched.
                if (!bar.timeSignature.equals(song.timeSignature)) {
                    break;
                }

                bar.measureLength = this.settings.style;
            }
        }

        // The layout is rebuilt after the model is updated so the new margins and bar lengths are
        // drawn.
        this.layout.rebuildLayout();
    }

    public final void stop() {
        Score song = this.song;
        song.format.left = this.left;
        ScoreRect format = song.format;
        format.top = this.top;
        format.bottom = this.bottom;
        format.height = this.right;
        format.baseline = this.gap;
        format.style = this.style;
        // This uses the same pickup skip and leading-run rule as play, so undo touches the same
        // bars that play changed.
        int swingEnd = song.pickupTimeSignature != null ? 1 : 0;
        Iterator trackIter = song.tracks.iterator();

        while(trackIter.hasNext()) {
            Staff staff = (Staff)trackIter.next();

            for(int barIndex = swingEnd; barIndex < staff.bars.size(); ++barIndex) {
                Measure bar = staff.bars.get(barIndex);
                if (!bar.timeSignature.equals(song.timeSignature)) {
                    break;
                }

                bar.measureLength = this.style;
            }
        }

        this.layout.rebuildLayout();
    }
}
