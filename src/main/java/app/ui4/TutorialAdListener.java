package app.ui4;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import com.sc.scorecreator.TutorialDetailActivity;

/**
 * Ad listener for TutorialDetailActivity.
 */
public final class TutorialAdListener extends AdListener
{
	public final TutorialDetailActivity tutorialActivity;
	
	public TutorialAdListener(TutorialDetailActivity activity)
	{
		this.tutorialActivity = activity;
	}

	/**
	 * Content is shown only when the ad fails. Before either callback it keeps its current
	 * visibility.
	 */
	@Override
	public void onAdFailedToLoad(LoadAdError error)
	{
		// Display tutorial content if no ad
		tutorialActivity.contentView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * INVISIBLE keeps the content's space in the layout, unlike GONE.
	 */
	@Override
	public void onAdLoaded()
	{
		// Hide tutorial content after ad is loaded
		tutorialActivity.contentView.setVisibility(View.INVISIBLE);
	}
}
