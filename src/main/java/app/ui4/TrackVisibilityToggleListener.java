/*
 * Flips one staff's pending visibility flag and updates its eye icon. The new value is also
 * written at a second position when that position lies inside the list.
 */
package app.ui4;

import android.view.View;
import android.widget.ImageButton;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

public final class TrackVisibilityToggleListener implements View.OnClickListener {
    public final int index;
    public final SongEditingActivity activity;
    public final ImageButton button;
    public final int position;

    public TrackVisibilityToggleListener(SongEditingActivity activity, int index, int position, ImageButton button) {
        this.activity = activity;
        this.index = index;
        this.position = position;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        // index is 1-based here, so index 1 reads element 0. An index of 0, or one past the list
        // size, throws IndexOutOfBoundsException.
        boolean wasVisible = activity.pendingStaffVisibility.get(index - 1).booleanValue();
        boolean visible = !wasVisible;
        activity.pendingStaffVisibility.set(index - 1, Boolean.valueOf(visible));
        // The second write is skipped for a negative or too large position, for example -1.
        if (position >= 0 && position < activity.pendingStaffVisibility.size()) {
            activity.pendingStaffVisibility.set(position, Boolean.valueOf(visible));
        }
        // An open eye shows visible and a slashed eye shows hidden.
        button.setImageResource(visible ? R.drawable.ic_form_eye : R.drawable.ic_form_eye_slash);
    }
}
