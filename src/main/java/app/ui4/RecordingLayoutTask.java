/*
 * Runs one deferred step of the recording screen, chosen by code, and each step reads or changes
 * views owned by RecordingActivity. The help step chains a second instance through
 * helpView.postDelayed. That instance asks the web content for its height, and the answer comes
 * back later through IntParseCallback. The column step converts its dp values to pixels with
 * parent.dp and exits early until the scroll area has a width.
 */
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
	 * code 0 refreshes the MIDI device label, 1 lays out the help dialog and measures its page 200 ms later, 2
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
				parent.updateMidiLabel();
				return;
			case 1:
				parent.layoutHelpDialog();
				parent.helpView.postDelayed(new RecordingLayoutTask(parent, 2), 200);
				return;
			case 2:
				parent.helpView.evaluateJavascript("Math.ceil(document.body.getBoundingClientRect().height)", new IntParseCallback(parent, 2));
				return;
			default:
				// Excludes contentLayout padding; zero or less means the scroll view has no width
				// yet, and nothing is changed.
				int fullW = parent.contentScroll.getWidth() - parent.contentLayout.getPaddingLeft() - parent.contentLayout.getPaddingRight();
				if (fullW <= 0) return;
				int spacing = parent.dp(16);
				int rightW = parent.dp(parent.isTablet ? 320 : 240);
				// Example, if dp(n) returned n on a phone: fullW 800 gives two columns with rightW
				// 240 and card width min(520, 800 - 240 - 16) = 520. fullW 500 gives one column
				// with card width 500.
				boolean useTwoCols = (fullW >= parent.dp(600));
				LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) parent.statusColumn.getLayoutParams();
				int cardW;
				if (useTwoCols)
				{
					parent.columnsLayout.setOrientation(LinearLayout.HORIZONTAL);
					cardW = Math.min(parent.dp(520), fullW - rightW - spacing);
					cardParams.width = rightW;
					cardParams.leftMargin = spacing;
					cardParams.topMargin = 0;
				}
				else
				{
					parent.columnsLayout.setOrientation(LinearLayout.VERTICAL);
					cardW = Math.min(parent.dp(520), fullW);
					cardParams.width = cardW;
					cardParams.leftMargin = 0;
					cardParams.topMargin = spacing;
				}
				parent.statusColumn.setLayoutParams(cardParams);
				ViewGroup.LayoutParams choicesParams = parent.choicesCard.getLayoutParams();
				// Reassigned only when the width changes, which avoids a layout request on every
				// pass.
				if (choicesParams.width != cardW) {
					choicesParams.width = cardW;
					parent.choicesCard.setLayoutParams(choicesParams);
				}
				// In the example above, 800 gives 520 and a wide card, while 500 does not, so
				// there the slider moves below.
				boolean wide = cardW >= parent.dp(520);
				ViewGroup target = wide ? parent.splitInlineHost : parent.splitBelowHost;
				// Move the splitting-point slider into the container matching the width
				if (parent.splittingPointSeek.getParent() != target)
				{
					((ViewGroup) parent.splittingPointSeek.getParent()).removeView(parent.splittingPointSeek);
					target.addView(parent.splittingPointSeek, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, parent.dp(31)));
				}
				parent.splitInlineHost.setVisibility(wide ? View.VISIBLE : View.GONE);
				parent.splitBelowHost.setVisibility(wide ? View.GONE : View.VISIBLE);
				RecordingActivity.fitWeightToText(parent.keyboardInputLabel);
				RecordingActivity.fitWeightToText(parent.midiInputLabel);
		}
	}
}
