package app.ui4;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sc.scorecreator.RecordingActivity;

import app.dialog.IntParseCallback;

/**
 * Runs deferred tasks, including the layout, of the recording activity.
 */
public final class RecordingLayoutTask implements Runnable
{
	/**
	 * code 0 refreshes the views, 1 reloads the web content and measures it 200 ms later, 2
	 * measures the page height, any other value lays out the columns.
	 */
	public final int code;
	public final RecordingActivity parent;
	
	public RecordingLayoutTask(RecordingActivity activity, int code)
	{
		this.code = code;
		this.parent = activity;
	}

	@Override
	public void run()
	{
		switch (code)
		{
			case 0:
				parent.refreshViews();
				return;
			case 1:
				parent.updateWebContent();
				// The page height is read 200 ms later, giving the new content time to lay out.
				parent.webView.postDelayed(new RecordingLayoutTask(parent, 2), 200);
				return;
			case 2:
				// Math.ceil rounds the page height up so a fractional pixel is not cut off.
				parent.webView.evaluateJavascript("Math.ceil(document.body.getBoundingClientRect().height)", new IntParseCallback(parent, 2));
				return;
			default:
				int fullW = parent.scrollView.getWidth() - parent.contentLayout.getPaddingLeft() - parent.contentLayout.getPaddingRight();
				// A width of 0 or less means the scroll view has no size yet.
				if (fullW <= 0) return;
				int spacing = parent.dpToPx(16);
				int rightW = parent.dpToPx(parent.wideSidePanel ? 320 : 240);
				// Two columns from 600 dp. Example: 700 dp with a 240 dp side panel gives a card
				// of min(520, 700 - 240 - 16) = 444 dp.
				boolean useTwoCols = (fullW >= parent.dpToPx(600));
				LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) parent.sidePanel.getLayoutParams();
				int cardW;
				if (useTwoCols)
				{
					parent.columnsLayout.setOrientation(LinearLayout.HORIZONTAL);
					cardW = Math.min(parent.dpToPx(520), fullW - rightW - spacing);
					cardParams.width = rightW;
					cardParams.leftMargin = spacing;
					cardParams.topMargin = 0;
				}
				else
				{
					parent.columnsLayout.setOrientation(LinearLayout.VERTICAL);
					cardW = Math.min(parent.dpToPx(520), fullW);
					cardParams.width = cardW;
					cardParams.leftMargin = 0;
					cardParams.topMargin = spacing;
				}
				parent.sidePanel.setLayoutParams(cardParams);
				ViewGroup.LayoutParams taLp = parent.mainPanel.getLayoutParams();
				// Layout params are set only on a change, to avoid requesting an extra layout.
				if (taLp.width != cardW) {
					taLp.width = cardW;
					parent.mainPanel.setLayoutParams(taLp);
				}
				boolean wide = cardW >= parent.dpToPx(560);
				ViewGroup target = wide ? parent.wideHeaderContainer : parent.narrowHeaderContainer;
				// Move the header bar into the container matching the width
				if (parent.headerBar.getParent() != target)
				{
					((ViewGroup) parent.headerBar.getParent()).removeView(parent.headerBar);
					// addView throws if the view still has a parent, so the removal above must
					// come first.
					target.addView(parent.headerBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, parent.dpToPx(31)));
				}
				parent.wideHeaderContainer.setVisibility(wide ? View.VISIBLE : View.GONE);
				parent.narrowHeaderContainer.setVisibility(wide ? View.GONE : View.VISIBLE);
				RecordingActivity.adjustLayout(parent.topSection);
				RecordingActivity.adjustLayout(parent.bottomSection);
		}
	}
}
