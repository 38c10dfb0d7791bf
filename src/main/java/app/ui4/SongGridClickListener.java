/*
 * Toggles a fixed index in one of the song editor's collections when a grid cell is clicked. Modes
 * 0 and 2 use enabledIds, and mode 1 and every other mode use allowedIndices. The clicked view is
 * not read; the index given at construction decides what toggles.
 */
package app.ui4;

import android.view.View;

import com.sc.scorecreator.SongEditingActivity;

public final class SongGridClickListener implements View.OnClickListener {
    public final int mode;
    public final SongEditingActivity activity;
    public final int index;

    public SongGridClickListener(SongEditingActivity activity, int i, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = i;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                int enabledIndex = index;
                // toggleIndex receives both the index and the activity's own collection to change.
                activity.toggleIndex(enabledIndex, activity.enabledIds);
                return;
            case 1:
                int allowedIndex = index;
                activity.toggleIndex(allowedIndex, activity.allowedIndices);
                return;
            case 2:
                int enabledIndexAlt = index;
                activity.toggleIndex(enabledIndexAlt, activity.enabledIds);
                return;
            default:
                int allowedIndexAlt = index;
                activity.toggleIndex(allowedIndexAlt, activity.allowedIndices);
                return;
        }
    }
}
