package app.ui4;

import android.view.View;
import android.widget.CompoundButton;

import com.sc.scorecreator.NewSongActivity;
import com.sc.scorecreator.SongInfoEditingActivity;

public final class ToggleEnableListener implements CompoundButton.OnCheckedChangeListener {
	public final int kind;
	public final LocalizedBaseActivity host;

	public ToggleEnableListener(LocalizedBaseActivity host, int kind) {
		this.kind = kind;
		this.host = host;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// The host must be a NewSongActivity for kind 0 and a SongInfoEditingActivity otherwise,
		// or the cast throws. Only kind 0 also shows or hides the pickup layout.
		switch (kind) {
			case 0:
				{
					NewSongActivity activity = (NewSongActivity) host;
					activity.pickupMeasureLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					activity.pickupNumeratorSpinner.setEnabled(isChecked);
					activity.pickupTimeSigSeparatorLabel.setEnabled(isChecked);
					activity.pickupDenominatorSpinner.setEnabled(isChecked);
				}
				break;
			default:
				{
					SongInfoEditingActivity activity = (SongInfoEditingActivity) host;
					activity.cbPickupNumerator.setEnabled(isChecked);
					activity.lblPickupTimeSigSeparator.setEnabled(isChecked);
					activity.cbPickupDenominator.setEnabled(isChecked);
				}
				break;
		}
	}
}
