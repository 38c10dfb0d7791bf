/*
 * Handles spinner selections on the song info screen, with code choosing which spinner's logic
 * runs. A key change shows the transpose controls and preselects an option. The track count
 * spinner resizes trackList, with non-premium users limited to two tracks. Any other code runs
 * automatic staff splitting when that spinner is on its second entry. onNothingSelected does
 * nothing, so a cleared selection leaves state unchanged.
 */
package app.ui4;

import android.view.View;
import android.widget.AdapterView;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongInfoEditingActivity;

import app.billing.TaskRunnable;
import app.licensing.Licensing;
import app.model.KeySignature;
import music.Localization;
import app.model.Staff;
import app.ui3.AdSignalUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener in the OnItemSelectedListener interface for spinners in the song info view.
 */
public final class SongInfoSpinnerListener implements AdapterView.OnItemSelectedListener
{
	public final int code;
	public final SongInfoEditingActivity songInfoActivity;
	
	public SongInfoSpinnerListener(SongInfoEditingActivity activity, int code)
	{
		this.code = code;
		this.songInfoActivity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		switch(code)
		{
			case 0:
				songInfoActivity.updateSwingRatioVisibility();
				return;
			case 1:
				// position indexes Localization.KEY_SIGNATURES directly, so that array has to
				// follow the spinner's order.
				KeySignature selection = Localization.KEY_SIGNATURES[position];
				if (songInfoActivity.songInfo != null)
				{
					KeySignature original = songInfoActivity.songInfo.accidentals;
					boolean changed = (selection != original);
					if (changed)
					{
						int steps = Localization.compareKeys(original, selection);
						// Example: compareKeys returning -5 gives steps 7, which is above 6 and
						// picks the second option, while 3 picks the first.
						if (steps < 0) steps += 12;
						// Up to a tritone selects the first option, otherwise the second
						songInfoActivity.cbTranspose.setSelection(steps <= 6 ? 0 : 1);
					}
					songInfoActivity.lblTranspose.setVisibility(changed ? View.VISIBLE : View.GONE);
					songInfoActivity.cbTranspose.setVisibility(changed ? View.VISIBLE : View.GONE);
				}
				return;
			case 2:
				if (songInfoActivity.trackList == null) return;
				// Spinner entries are counts starting at one, so position 0 means one track.
				int numTracks = songInfoActivity.cbNumOfTracks.getSelectedItemPosition() + 1;

				if (!Licensing.isPremiumUser() && numTracks > 2)
				{
					AdSignalUtils.showAlertDialog(songInfoActivity, String.format(songInfoActivity.getString(R.string.basic_user_limitation), 2), null);
					// Assign original num of tracks
					songInfoActivity.cbNumOfTracks.setSelection(songInfoActivity.originalTracks.size()-1);
				}
				else
				{
					// if new num is smaller
					if (numTracks < songInfoActivity.trackList.size())
					{
						// Copies the tail out of the subList view before removeAll, because that
						// view is backed by trackList itself.
						List<Staff> removedStaves = new ArrayList<>();
						removedStaves.addAll(songInfoActivity.trackList.subList(numTracks, songInfoActivity.trackList.size()));
						songInfoActivity.trackList.removeAll(removedStaves);
					}
					else if (numTracks > songInfoActivity.trackList.size())
					{
						for (int i = songInfoActivity.trackList.size(); i < numTracks; i++)
						{
							// New tracks take their instrument from trackInstruments at the same
							// index, so that array needs at least numTracks entries.
							Staff newTrack = new Staff();
							newTrack.instrument = songInfoActivity.trackInstruments[i];
							songInfoActivity.trackList.add(newTrack);
						}
					}
					songInfoActivity.updateTrackVisibility(numTracks);
				}
				return;
			default:
				if (songInfoActivity.cbStaffSplitting.getSelectedItemPosition() == 1)
				{
					// Auto-split
					int[] newStaves = {0};
					// newStaves[0] is read after the run, so the array carries a staff count back
					// out, and a count above 100 shows the warning.
					songInfoActivity.songInfo.runPreservingRange(new TaskRunnable(songInfoActivity.songInfo, newStaves, false, 10));
					if (newStaves[0] > 100)
					{
						String display = songInfoActivity.getString(R.string.staff_splitting_warning);
						AdSignalUtils.showAlertDialog(songInfoActivity, display, null);
					}
				}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
