/*
 * Click handler for one of ConvertToStaffDialog's two choice fields. Kind 0 opens the owner's
 * choice popup over target with the recording unit labels and the current smallestIndex. Any other
 * kind opens it with the pitch names and the current splitIndex. In both cases a ListRow with the
 * matching kind 0 or 1 is handed to the popup.
 */
package app.score;

import android.view.View;
import android.widget.TextView;

import com.sc.scorecreator.R;

/** Opens the choice popup for the recording unit or for the split point. */
public final class RecordButtonListener implements View.OnClickListener {

    public final ConvertToStaffDialog owner;
    public final TextView target;
    public final int kind;

    public RecordButtonListener(ConvertToStaffDialog owner, TextView target, int kind) {
        this.owner = owner;
        this.target = target;
        this.kind = kind;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0 -> owner.showChoicePopup(target, owner.context.getString(R.string.record_audio_unit),
                ConvertToStaffDialog.UNIT_LABELS, owner.smallestIndex, new ListRow(owner, target, 0));
            default -> owner.showChoicePopup(target, owner.context.getString(R.string.record_audio_split_point),
                ConvertToStaffDialog.PITCH_NAMES, owner.splitIndex, new ListRow(owner, target, 1));
        }
    }
}
