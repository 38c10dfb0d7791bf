/*
 * Turns a cancel event into closing the editing screen: onCancel2 calls finish on the
 * SongEditingActivity given at construction.
 */
package app.ui4;

import app.ui3.CancelListener;

import com.sc.scorecreator.SongEditingActivity;

/**
 * Finishes SongEditingActivity when invoked.
 */
public final class ActivityFinishCallback implements CancelListener
{
	public final SongEditingActivity activity;
	
	public ActivityFinishCallback(SongEditingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel2()
	{
		activity.finish();
	}
}
