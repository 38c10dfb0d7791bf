/*
 * Routes checkbox and switch changes to one of several screens chosen by code, with parent cast to
 * the type that code expects. Codes 0 to 4 go to the export, measure editing, recording,
 * insert-measures and loop library screens, and any other code goes to the MIDI track dialog. If
 * code and parent do not match, the cast throws ClassCastException.
 */
package app.ui4;

import android.widget.CompoundButton;

import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.MeasureEditingActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.RecordingActivity;

import app.licensing.Licensing;
import app.model.LoopInfo;
import app.score.InsertMeasuresDialog;
import app.score.LayoutRunnable;
import app.score.LoopLibraryDialog;
import app.score.MidiTrackDialog;
import app.ui3.AdSignalUtils;

public final class MultiCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{
	public final int code;
	public final Object parent;
	
	public MultiCheckedChangeListener(Object parent, int code)
	{
		this.code = code;
		this.parent = parent;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
	{
		switch (code)
		{
			case 0:
				ExportActivity activity = (ExportActivity) parent;
				// setChecked(false) fires this listener again with checked false, which takes the
				// else branch and stores false. Turning the option off is therefore saved every
				// time.
				if (checked && !Licensing.isFullVersion())
				{
					activity.fitOnFewerPagesSwitch.setChecked(false);
					AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.pdf_fit_on_fewer_pages_full_version), null);
				}
				else
				{
					activity.getSharedPreferences("scorecreator", 0).edit().putBoolean("pdfFitOnFewerPages", checked).apply();
				}
				return;
			case 1:
				((MeasureEditingActivity) parent).lineBreak = checked;
				return;
			case 2:
				((RecordingActivity) parent).updateVisibility();
				return;
			case 3:
				((InsertMeasuresDialog) parent).refresh();
				return;
			case 4:
				LoopLibraryDialog loopDialog = (LoopLibraryDialog) parent;
				loopDialog.updateFollowRow();
				loopDialog.rootView.post(new LayoutRunnable(loopDialog, 0));
				// Re-preview the selected loop if it is the one being previewed
				LoopInfo selected = loopDialog.selectedLoop;
				// Compares loopName with previewingLoopId, so only a running preview of the
				// selected loop is restarted.
				if (selected != null && selected.loopName.equals(loopDialog.previewingLoopId))
					loopDialog.previewLoop(loopDialog.selectedLoop);
				return;
			default:
				MidiTrackDialog trackDialog = (MidiTrackDialog) parent;
				// Check for user change
				if (compoundButton.isPressed())	trackDialog.commitChanges(false);
		}
	}
}
