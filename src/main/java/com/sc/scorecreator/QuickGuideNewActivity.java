/*
 * Shows the guide as a stack of cards, one per topic, each listing numbered help rows whose clicks
 * go to QuickGuideClickListener. onCreate sets the layout and caches the views. onResume clears
 * loForm and rebuilds the Notes, Measures and Song cards through addSection, so each resume
 * replaces the cards rather than adding more. A row hands its index, the section title, the
 * message list and the video list to the listener, so within a section these lists are matched by
 * position. btnCloseQuickGuideVideosPressed hides the video panel and its dimmed background and
 * stops playback.
 */
package com.sc.scorecreator;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import app.licensing.Licensing;

import app.ui3.InterstitialAdManager;

import java.util.ArrayList;
import java.util.Arrays;

import app.ui4.QuickGuideClickListener;
import app.ui4.LocalizedBaseActivity;

import app.compose.view.ComposeViewHelper;

public class QuickGuideNewActivity extends LocalizedBaseActivity {

    public         String     currentLanguage;
    /**
     * Song section: these six strings serve as both the row labels and the messages, paired by
     * position with the six clips in staffVideoIds.
     */
    public final   ArrayList  staffHelpIds   = new ArrayList<>(Arrays.asList(R.string.contextual_help_staff_1, R.string.contextual_help_staff_2, R.string.contextual_help_staff_3, R.string.contextual_help_staff_4, R.string.contextual_help_staff_5, R.string.contextual_help_staff_6));
    public final   ArrayList  staffVideoIds  = new ArrayList<>(Arrays.asList(R.raw.guide_video_staff_1, R.raw.guide_video_staff_2, R.raw.guide_video_staff_3, R.raw.quick_video_15, R.raw.guide_video_staff_4, R.raw.guide_video_staff_5));
    /**
     * Notes is the only section with separate label and message lists; both hold six entries,
     * matching the six clips in noteVideoIds.
     */
    public final   ArrayList  noteGuideIds   = new ArrayList<>(Arrays.asList(R.string.quick_guide_note_1, R.string.quick_guide_note_2, R.string.quick_guide_note_3, R.string.contextual_help_note_4, R.string.quick_guide_note_5, R.string.contextual_help_note_6));
    public final   ArrayList  noteHelpIds   = new ArrayList<>(Arrays.asList(R.string.contextual_help_note_1, R.string.contextual_help_note_2, R.string.quick_guide_note_3, R.string.contextual_help_note_4, R.string.contextual_help_note_5, R.string.contextual_help_note_6));
    public final   ArrayList  noteVideoIds   = new ArrayList<>(Arrays.asList(R.raw.guide_video_note_1, R.raw.quick_video_8, R.raw.quick_video_7, R.raw.quick_video_10, R.raw.quick_video_11, R.raw.quick_video_13));
    public final   ArrayList  measureHelpIds = new ArrayList<>(Arrays.asList(R.string.contextual_help_measure_1, R.string.contextual_help_measure_2));
    public final   ArrayList  measureVideoIds= new ArrayList<>(Arrays.asList(R.raw.guide_video_measure_1, R.raw.quick_video_12));

    public         LinearLayout loForm, loQuickGuideVideos;
    public         TextView     lblGuideVideoTopTitle, lblQuickGuideTitle;
    public         VideoView    viewQuickGuideVideos;
    public         MediaController mediaController;
    public         View         viewAlphaBackground;

    public void btnCloseQuickGuideVideosPressed(View view) {

        loQuickGuideVideos.setVisibility(View.GONE);
        viewAlphaBackground.setVisibility(View.GONE);
        // findViewById returns null when the id is not in the layout, so playback is stopped only
        // when the video view was found.
        if (viewQuickGuideVideos != null)
            viewQuickGuideVideos.stopPlayback();
        mediaController = null;
    }

    public void btnDonePressed(View view) {

        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quick_guide_new);

        ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));

        loForm = findViewById(R.id.loForm);
        ComposeViewHelper.addLayoutChangeListener(loForm, 640);

        viewAlphaBackground = findViewById(R.id.viewAlphaBackground);
        loQuickGuideVideos = findViewById(R.id.loQuickGuideVideos);
        lblGuideVideoTopTitle = findViewById(R.id.lblGuideVideoTopTitle);
        lblQuickGuideTitle = findViewById(R.id.lblQuickGuideTitle);
        viewQuickGuideVideos = findViewById(R.id.viewQuickGuideVideos);
    }

    @Override
    public final void onResume() {

        super.onResume();

        if (!Licensing.isLicensed() && !InterstitialAdManager.showAd())
            InterstitialAdManager.load(this);

        // Create sections
        loForm.removeAllViews();
        // The order of these calls sets the card order from top to bottom; Measures and Song pass
        // the same list for both labels and messages.
        addSection(this.getString(R.string.notes_chords), R.drawable.ic_form_clef, noteGuideIds, noteHelpIds, noteVideoIds);
        addSection(this.getString(R.string.measures), R.drawable.ic_form_bar_line, measureHelpIds, measureHelpIds, measureVideoIds);
        addSection(this.getString(R.string.song), R.drawable.ic_form_file_type, staffHelpIds, staffHelpIds, staffVideoIds);
    }

    public final void addSection(String title, int image, ArrayList helpIds, ArrayList messageIds, ArrayList videoIds) {

        // density converts dp to pixels; at density 2.75 the 4dp padding rounds to 11px and the
        // 16dp gap to 44px.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setBackgroundResource(R.drawable.form_card_bg);
        section.setElevation(2 * density);
        section.setOutlineAmbientShadowColor(getColor(R.color.sc_card_shadow));
        section.setOutlineSpotShadowColor(getColor(R.color.sc_card_shadow));
        int sectionPaddingPx = Math.round(4 * density);
        section.setPadding(0, sectionPaddingPx, 0, sectionPaddingPx);
        section.setClipToOutline(true);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Because onResume empties loForm first, only the first card gets no top margin and each
        // later card gets a 16dp gap.
        sectionParams.topMargin = loForm.getChildCount() == 0 ? 0 : Math.round(density * 16);
        loForm.addView(section, sectionParams);

        // Inflated with the section as parent but not attached, so the section supplies
        // LinearLayout params and addView attaches the header after its icon and title are set.
        View header = getLayoutInflater().inflate(R.layout.list_group_guide, section, false);
        ((android.widget.ImageView) header.findViewById(R.id.imgSection)).setImageResource(image);
        ((TextView) header.findViewById(R.id.lblSection)).setText(title);
        section.addView(header);

        // One row per helpIds entry, numbered from 1; messageIds and videoIds must have at least
        // helpIds.size() entries because the row index is passed on as a position into them.
        for (int i = 0; i < helpIds.size(); ++i) {
            int itemIndex = i;
            View item = getLayoutInflater().inflate(R.layout.list_item_guide, section, false);
            ((TextView) item.findViewById(R.id.lblNumber)).setText(String.valueOf(i + 1));
            ((TextView) item.findViewById(R.id.lblGuide)).setText(getString((Integer) helpIds.get(i)));
            // Each row gives the listener its own index, so a click selects the matching message
            // and video for that row.
            item.findViewById(R.id.rowGuide).setOnClickListener(new QuickGuideClickListener(this, title, messageIds, itemIndex, videoIds));
            section.addView(item);
        }
    }
}
