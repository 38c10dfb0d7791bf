package app.ui4;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sc.scorecreator.SongEditingActivity;

/**
 * code 0 tracks the demo video layout, 1 the keyboard panel, any other value fits the playback
 * readout into the toolbar.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener
{
	public final int code;
	public final SongEditingActivity songActivity;
	
	public LayoutChangeListener(SongEditingActivity activity, int code)
	{
		this.code = code;
		this.songActivity = activity;
	}

	@Override
	public void onLayoutChange
	(
		View v,
		int left,
		int top,
		int right,
		int bottom,
		int oldLeft,
		int oldTop,
		int oldRight,
		int oldBottom
	)
	{
		switch (code)
		{
			case 0:
				if (songActivity.demoVideoLayout.getVisibility() == View.VISIBLE)
				{
					// Only a size change triggers the action, not a pure move. It is posted so it
					// runs after the current layout pass.
					if (
						(right - left != oldRight - oldLeft)
						|| (bottom - top != oldBottom - oldTop)
					) v.post(new EditorActionRunnable(songActivity, 18));
				}
				return;
			case 1:
				if (songActivity.keyboardPanel.getVisibility() == View.VISIBLE)
				{
					if (
						(right - left != oldRight - oldLeft)
						|| (bottom - top != oldBottom - oldTop)
					)
						v.post(new EditorActionRunnable(songActivity, 0));
				}
				return;
			default:
				// A toolbar width of 0 means the toolbar has not been laid out yet.
				if (songActivity.playbackPosition == null || songActivity.toolbar.getWidth() == 0) return;
				// Measure the width of the non-stretchable items in the toolbar
				int width = songActivity.toolbar.getPaddingLeft() + songActivity.toolbar.getPaddingRight();
				// Iterating over all top-level items
				for (int i = 0; i < songActivity.toolbar.getChildCount(); i++)
				{
					View test = songActivity.toolbar.getChildAt(i);
					// Hidden top-level items
					if (test == songActivity.playbackPosition || test.getVisibility() == View.GONE) continue;
					// A MATCH_PARENT container stretches itself, so only its visible children with
					// weight 0 count as fixed width.
					if (test instanceof LinearLayout && test.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT)
					{
						// If it is a nested layout, find the sub-items' widths
						LinearLayout linearTest = (LinearLayout) test;
						for (int j = 0; j < linearTest.getChildCount(); j++)
						{
							View innerTest = linearTest.getChildAt(j);
							// The casts assume LinearLayout params for inner children and margin
							// params for top-level ones. Other params throw ClassCastException.
							LinearLayout.LayoutParams childLay = (LinearLayout.LayoutParams) innerTest.getLayoutParams();
							// Hidden inner items and stretchable items
							if (innerTest.getVisibility() != View.GONE && childLay.weight == 0) width += innerTest.getMeasuredWidth() + childLay.leftMargin + childLay.rightMargin;
						}
					}
					// Otherwise just get the view width and margins
					else
					{
						ViewGroup.MarginLayoutParams top_child_lay = (ViewGroup.MarginLayoutParams) test.getLayoutParams();
						width += test.getMeasuredWidth() + top_child_lay.leftMargin + top_child_lay.rightMargin;
					}
				}
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) songActivity.playbackPosition.getLayoutParams();
				// Leaves the room for the readout. Example: toolbar 800, fixed items 500, margins
				// 8 + 8 gives 284.
				width = songActivity.toolbar.getWidth() - width - layoutParams.leftMargin - layoutParams.rightMargin;
				// Figuring out if to use the smaller version or hide it
				boolean expand = songActivity.playbackPosition.measureWidth(false) > width;
				int visibility = songActivity.playbackPosition.measureWidth(expand) > width ? View.GONE : View.VISIBLE;
				// Update the readout only if its mode or visibility changes
				if ((expand != songActivity.playbackPosition.compact) || (visibility != songActivity.playbackPosition.getVisibility())) songActivity.playbackPosition.post(new ReadoutUpdater(songActivity, expand, visibility));
		}
	}
}
