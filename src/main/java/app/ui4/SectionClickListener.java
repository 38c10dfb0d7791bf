/*
 * Moves SongEditingActivity to a section when its entry is tapped. Without saved state, the
 * section's position is used directly as the measure. With saved state, a section outside the
 * shown range brings up an alert and no move happens. The keyboard and the section picker are
 * closed before goToMeasure.
 */
package app.ui4;

import android.view.View;

import app.model.Score;
import app.ui3.AdSignalUtils;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

public final class SectionClickListener implements View.OnClickListener {
    public final SongEditingActivity activity;
    public final int index;
    public final int position;
    public final String label;
    public SectionClickListener(int index, int position, SongEditingActivity activity, String label) {
        this.activity = activity; this.index = index; this.position = position; this.label = label;
    }
    @Override public final void onClick(View view) {
        int measure;
        SongEditingActivity activity = this.activity;
        if (!activity.currentSong.hasSavedState()) {
            measure = position;
        } else {
            Score song = activity.currentSong;
            // The range values count only when savedLeft is set; otherwise both bounds read as 0.
            int firstShown = song.savedLeft != null ? song.rangeStart : 0;
            // index is 0-based but the range bounds are 1-based. With rangeStart 3 and rangeEnd 5,
            // indexes 2 to 4 pass and anything else gets the alert.
            if (index < firstShown - 1) {
                // An empty label is shown as an en dash, so the alert text is never blank.
                AdSignalUtils.showAlertDialog(activity, String.format(activity.getString(R.string.section_not_shown), label.isEmpty() ? "\u2013" : label), null);
                return;
            }
            int lastShown = song.savedLeft != null ? song.rangeEnd : 0;
            if (index > lastShown - 1) {
                AdSignalUtils.showAlertDialog(activity, String.format(activity.getString(R.string.section_not_shown), label.isEmpty() ? "\u2013" : label), null);
                return;
            }
            // Measures are counted from the start of the shown range.
            measure = position - (song.savedLeft != null ? song.rangeOffset : 0);
        }
        activity.hideKeyboard();
        activity.showSectionPicker(false);
        activity.goToMeasure(measure);
    }
}
