/*
 * Opens a quick guide video when a menu item is clicked. It reads the label and video resource ids
 * at this item's position, shows the dim background and titles, and points the shared video view
 * at a bundled resource. It then sizes the view, starts playback and shows the container. The
 * MediaController is created once and reused on later clicks. The sizing reads the root layout's
 * current size, so it depends on the root having been laid out.
 */
package app.ui4;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.sc.scorecreator.QuickGuideNewActivity;
import com.sc.scorecreator.R;

import app.ui3.AppSettings;

import java.util.List;

/**
 * Listener in the OnClickListener interface for menu buttons/items in QuickGuideNewActivity.
 */
public final class QuickGuideClickListener implements View.OnClickListener
{
	public final QuickGuideNewActivity quickGuidesActivity;
	public final String title;
	public final List labelIds;
	public final int position;
	public final List videoIds;
	
	public QuickGuideClickListener(QuickGuideNewActivity qgActivity, String desc, List labelResIds, int videoPosition, List videoResIds)
	{
		quickGuidesActivity = qgActivity;
		title = desc;
		labelIds = labelResIds;
		position = videoPosition;
		videoIds = videoResIds;
	}
	
	@Override
	public void onClick(View v)
	{
		// labelIds and videoIds are parallel lists: position must be a valid index into both, and
		// each entry must be an Integer, or the cast fails.
		int labelResId = (Integer)labelIds.get(position);
		int videoResId = (Integer)videoIds.get(position);
		
		quickGuidesActivity.viewAlphaBackground.setVisibility(View.VISIBLE);
		quickGuidesActivity.currentLanguage = quickGuidesActivity.getString(labelResId);
		
		quickGuidesActivity.lblGuideVideoTopTitle.setText(title);
		quickGuidesActivity.lblQuickGuideTitle.setText(quickGuidesActivity.currentLanguage);
		// Play the selected video
		if (quickGuidesActivity.viewQuickGuideVideos != null){
			quickGuidesActivity.viewQuickGuideVideos.stopPlayback();
		}
		
		// Created lazily and stored on the activity, so later clicks share one controller anchored
		// to the video view.
		if (quickGuidesActivity.mediaController == null) {
			quickGuidesActivity.mediaController = new MediaController(quickGuidesActivity);
			quickGuidesActivity.mediaController.setAnchorView(quickGuidesActivity.viewQuickGuideVideos);
		}

		quickGuidesActivity.viewQuickGuideVideos.setMediaController(quickGuidesActivity.mediaController);
		
		// Appends the id returned by AppSettings.getPianoResourceId to an android.resource URI for
		// this package, which lets the player open a bundled resource.
		Uri uri = Uri.parse("android.resource://" + quickGuidesActivity.getPackageName() + "/" + AppSettings.getPianoResourceId(videoResId));
		quickGuidesActivity.viewQuickGuideVideos.setVideoURI(uri);
		
		// Managing StartVideo Layout
		
		View rootLay = quickGuidesActivity.findViewById(R.id.rootLayout);
		float s = quickGuidesActivity.getResources().getDisplayMetrics().density;
		
		// The perfect 4:3 video size
		float videoViewWidth = Math.min(rootLay.getWidth() - s * 74f, s * 640f);
		float videoViewHeight = videoViewWidth * 0.75f;
		// Height left for the video besides the surrounding views
		float availableHeight = rootLay.getHeight() - s * 290f;
		if (videoViewHeight > availableHeight)
		{
			// Reduce height if the video doesn't fit
			videoViewHeight = Math.max(availableHeight, s * 120);
			videoViewWidth = 4f * videoViewHeight / 3f;
		}
		ViewGroup.LayoutParams layParams = quickGuidesActivity.viewQuickGuideVideos.getLayoutParams();
		layParams.width = (int) videoViewWidth;
		layParams.height = (int) videoViewHeight;
		
		
		quickGuidesActivity.viewQuickGuideVideos.setLayoutParams(layParams);
		// Minimum width is 380 dp, capped at the root width less 32 dp.
		quickGuidesActivity.loQuickGuideVideos.setMinimumWidth((int) Math.min(s * (360 + 16 + 4), rootLay.getWidth() - s * (16 * 2)));
		quickGuidesActivity.viewQuickGuideVideos.start();
		
		// show stub layout
		quickGuidesActivity.loQuickGuideVideos.setVisibility(View.VISIBLE);
	}
}
