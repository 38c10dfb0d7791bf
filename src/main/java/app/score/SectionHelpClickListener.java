package app.score;

import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.ui4.SongEditingRefresher;
import app.view.FormViewUtils;

/**
 * Click handler for the sections help: action 0 hides the overlay and shows
 * the sections help text; any other action only hides the overlay.
 */
public final class SectionHelpClickListener implements View.OnClickListener {

   /**
    * 0 shows the sections help. Any other value only hides the overlay.
    */
   public final int action;
   public final SongEditingRefresher owner;

   public SectionHelpClickListener(SongEditingRefresher owner, int action) {
      this.action = action;
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      switch (action) {
         case 0:
            SongEditingActivity act = owner.activity;
            act.playbackEngine.dialogView.setVisibility(View.GONE);
            // Show the help text as HTML in the WebView.
            String html = "<p>" + act.getString(R.string.show_sections_help) + "</p>";
            // Relative URLs in the help HTML resolve against the base URL passed to
            // loadDataWithBaseURL, which is a tutorials folder under the app's assets.
            String title = act.getString(R.string.show_sections_title);
            act.currentTutorialId = 0;
            act.demoVideoShown = false;
            act.noteEntryDetailTitle.setText(title);
            act.bottomOverlay.setVisibility(View.GONE);
            act.helpWebView.loadDataWithBaseURL("file:///android_asset/tutorials/en/Notes&Chords/", FormViewUtils.wrapInHtmlDocument(html), "text/html", "utf-8", null);
            act.lastLayoutMode = 0xF0;
            act.keyboardPanel.setVisibility(View.VISIBLE);
            // Both layout calls come after the panel is made visible and the layout mode is set.
            act.updateKeyboardLayout();
            act.resizeHelpDialog();
            return;
         default:
            owner.activity.playbackEngine.dialogView.setVisibility(View.GONE);
      }
   }
}
