/*
 * Builds the help screen: a tab bar, a tutorials list of labels that share one touch listener, and
 * a quick guide pager. setupViews finds the views and checks the app_language string: "en" shows
 * animated GIFs in a WebView with a title and detail, and any other language shows drawables in an
 * ImageView. It fills one key list to match, picking the tablet or phone set from
 * AppSettings.isTablet, then shows the tutorials scroll with the guide index at 0. The Prev and
 * Next buttons move guideIndex by one and call showCurrentGuide, which draws that page and then
 * calls updateNavButtons to hide whichever button is at an end.
 */
package app.score;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.sc.scorecreator.R;

import app.ui3.AppSettings;
import tabs.TabSelectListener;
import app.ui4.ClickTouchListener;
import app.util.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class HelpFragment extends BaseFragment {
    public TabLayout  tabLayout;
 
    /**
     * setupViews leaves tutorialsScroll visible and quickGuideLayout gone, so the guide panel
     * starts hidden.
     */
    public LinearLayout quickGuideLayout;
    public ScrollView tutorialsScroll;

    /**
     * setupViews shows guideImage for non-English languages. For English it shows guideWebView,
     * guideTitle, guideDetail and gifComment, and the other set is hidden.
     */
    public ImageView  guideImage;
    public WebView guideWebView;
    public TextView   guideTitle;
    public TextView   guideDetail;
    public TextView   gifComment;

    public Button     prevButton;
    public Button     nextButton;

    /**
     * isEnglish picks both the visible views and which key list, imageGuideKeys or textGuideKeys,
     * the pager reads.
     */
    public boolean isEnglish;
    public String language;
    /**
     * Page position in the active key list. showCurrentGuide draws nothing when it is not below
     * that list's size.
     */
    public int guideIndex;
    /**
     * These are raw lists. showCurrentGuide casts textGuideKeys entries to int drawable ids and
     * imageGuideKeys entries to String asset base names.
     */
    public final ArrayList textGuideKeys = new ArrayList();
    public final ArrayList imageGuideKeys = new ArrayList();
    /**
     * Titles and details are read by guideIndex in step with the 15 English image keys. Keep all
     * three lists the same length and order.
     */
    public final ArrayList guideTitleIds = new ArrayList(Arrays.asList(R.string.quick_guide_title1, R.string.quick_guide_title2, R.string.quick_guide_title3,
            R.string.quick_guide_title4, R.string.quick_guide_title5, R.string.quick_guide_title6,
            R.string.quick_guide_title7, R.string.quick_guide_title8, R.string.quick_guide_title9,
            R.string.quick_guide_title10, R.string.quick_guide_title11, R.string.quick_guide_title12,
            R.string.quick_guide_title13, R.string.quick_guide_title14, R.string.quick_guide_title15));
    public final ArrayList guideDetailIds = new ArrayList(Arrays.asList(R.string.quick_guide_detail1, R.string.quick_guide_detail2, R.string.quick_guide_detail3,
            R.string.quick_guide_detail4, R.string.quick_guide_detail5, R.string.quick_guide_detail6,
            R.string.quick_guide_detail7, R.string.quick_guide_detail8, R.string.quick_guide_detail9,
            R.string.quick_guide_detail10, R.string.quick_guide_detail11, R.string.quick_guide_detail12,
            R.string.quick_guide_detail13, R.string.quick_guide_detail14, R.string.quick_guide_detail15));

    /**
     * All 28 labels (17 + 4 + 5 + 2) share one touch listener, set at the end of setupViews.
     */
    public TextView notesChords1, notesChords2, notesChords3, notesChords4, notesChords5, notesChords6,
            notesChords7, notesChords8, notesChords9, notesChords10, notesChords11, notesChords12,
            notesChords13, notesChords14, notesChords15, notesChords16, notesChords17;
    /**
     * These lists exist so the shared touch listener can be attached in loops at the end of
     * setupViews. Each call to setupViews builds them anew.
     */
    public ArrayList notesChordViews;
    public TextView measures1, measures2, measures3, measures4;
    public ArrayList measureViews;
    public TextView song1, song2, song3, song4, song5;
    public ArrayList songViews;
    public TextView others1, others2;
    public ArrayList otherViews;

    /**
     * attachToRoot is false, so the inflated view is returned unattached to paramViewGroup.
     */
    @Override
    public final View createView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup) {
    	return paramLayoutInflater.inflate(R.layout.fragment_help, paramViewGroup, false);
    }
    

    /**
     * Reads every view through rootView, so rootView must already hold the fragment_help layout.
     * Key lists are cleared and rebuilt, and guideIndex is reset on each call.
     */
    @Override
    public final void setupViews() {
        int index;
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
 
        quickGuideLayout = (LinearLayout) rootView.findViewById(R.id.loQuickGuide);
        tutorialsScroll = (ScrollView) rootView.findViewById(R.id.svTutorials);

        TabLayout.Tab tabItem = tabLayout.newTab();
        tabItem.setText(getString(R.string.tutorials));
        tabLayout.addTab(tabItem);

        tabLayout.addOnTabSelectedListener(new TabSelectListener(this,3));

        guideImage = rootView.findViewById(R.id.imgView);
        guideWebView = rootView.findViewById(R.id.webView);
 
        guideTitle = (TextView) rootView.findViewById(R.id.lblGuideTitle);
        guideDetail = (TextView) rootView.findViewById(R.id.lblGuideDetail);
        
        gifComment = (TextView) rootView.findViewById(R.id.lblGifComment);

        prevButton = (Button) rootView.findViewById(R.id.btnPrev);
        // Both anonymous listeners only forward to btnPrevPressed and btnNextPressed, which ignore
        // the view argument.
        prevButton.setOnClickListener(new View.OnClickListener() {
                                          public void onClick(View view) {
                                              btnPrevPressed(view);
                                          }
                                      }
        );
        nextButton = (Button) rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
                                          public void onClick(View view) {
                                              btnNextPressed(view);
                                          }
                                      }
        );

        // Only the exact value "en" takes the English path. Any other value, such as a regional
        // code, takes the drawable path.
        language = getString(R.string.app_language);
        isEnglish = "en".equals(language);
        guideImage.setVisibility(!isEnglish ? View.VISIBLE : View.GONE);
        guideWebView.setVisibility(isEnglish ? View.VISIBLE : View.GONE);
        guideTitle.setVisibility(isEnglish ? View.VISIBLE : View.GONE);
        guideDetail.setVisibility(isEnglish ? View.VISIBLE : View.GONE);

        gifComment.setVisibility(isEnglish ? View.VISIBLE : View.GONE);

        // Empty for English, otherwise an underscore plus the code: "fr" gives "_fr". Only the
        // non-English branches use it.
        String lang_suffix = "en".equals(language) ? "" : ("_" + language);
        // Large screens use the "t" guide images, small screens the "s" ones.
        boolean isTSet = AppSettings.isTablet;
        imageGuideKeys.clear();
        textGuideKeys.clear();
        if(isTSet) {
            if(isEnglish) {
                // Both key lists are cleared above, so each call to setupViews adds exactly one
                // full set.
                imageGuideKeys.add("gt1"); imageGuideKeys.add("gt2"); imageGuideKeys.add("gt3"); imageGuideKeys.add("gt4"); imageGuideKeys.add("gt5");
                imageGuideKeys.add("gt6"); imageGuideKeys.add("gt7"); imageGuideKeys.add("gt8"); imageGuideKeys.add("gt9"); imageGuideKeys.add("gt10");
                imageGuideKeys.add("gt11"); imageGuideKeys.add("gt12"); imageGuideKeys.add("gt13"); imageGuideKeys.add("gt14"); imageGuideKeys.add("gt15");
            } else {
                // Makes 21 calls with base names t0 through t20, each paired with lang_suffix; the
                // first call passes "t0" and "_fr" for French. The non-English guide can therefore
                // run to 21 pages, against 15 in English, and this list's size sets where Next
                // disappears.
                index = 0;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "t" + index, lang_suffix, textGuideKeys);
            }
        } else {
            if(isEnglish) {
                // Phone GIF names gs1 to gs15 start at 1, while the drawable names start at 0. The
                // 15 entries match the 15 title and detail ids by position.
                imageGuideKeys.add("gs1"); imageGuideKeys.add("gs2"); imageGuideKeys.add("gs3"); imageGuideKeys.add("gs4"); imageGuideKeys.add("gs5");
                imageGuideKeys.add("gs6"); imageGuideKeys.add("gs7"); imageGuideKeys.add("gs8"); imageGuideKeys.add("gs9"); imageGuideKeys.add("gs10");
                imageGuideKeys.add("gs11"); imageGuideKeys.add("gs12"); imageGuideKeys.add("gs13"); imageGuideKeys.add("gs14"); imageGuideKeys.add("gs15");
            } else {
                // Same 21-call sequence as the tablet branch, using base names s0 through s20.
                index = 0;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys); index++;
                ListUtils.addDrawableId(this, "s" + index, lang_suffix, textGuideKeys);
            }
        }

        // The 17 notes and chords labels are looked up one by one and then gathered into
        // notesChordViews in number order.
        notesChords1 = rootView.findViewById(R.id.lblNotesChords1);
        notesChords2 = rootView.findViewById(R.id.lblNotesChords2);
        notesChords3 = rootView.findViewById(R.id.lblNotesChords3);
        notesChords4 = rootView.findViewById(R.id.lblNotesChords4);
        notesChords5 = rootView.findViewById(R.id.lblNotesChords5);
        notesChords6 = rootView.findViewById(R.id.lblNotesChords6);
        notesChords7 = rootView.findViewById(R.id.lblNotesChords7);
        notesChords8 = rootView.findViewById(R.id.lblNotesChords8);
        notesChords9 = rootView.findViewById(R.id.lblNotesChords9);
        notesChords10 = rootView.findViewById(R.id.lblNotesChords10);
        notesChords11 = rootView.findViewById(R.id.lblNotesChords11);
        notesChords12 = rootView.findViewById(R.id.lblNotesChords12);
        notesChords13 = rootView.findViewById(R.id.lblNotesChords13);
        notesChords14 = rootView.findViewById(R.id.lblNotesChords14);
        notesChords15 = rootView.findViewById(R.id.lblNotesChords15);
        notesChords16 = rootView.findViewById(R.id.lblNotesChords16);
        notesChords17 = rootView.findViewById(R.id.lblNotesChords17);
        notesChordViews = new ArrayList();
        notesChordViews.add(notesChords1);  notesChordViews.add(notesChords2);
        notesChordViews.add(notesChords3);  notesChordViews.add(notesChords4);
        notesChordViews.add(notesChords5);  notesChordViews.add(notesChords6);
        notesChordViews.add(notesChords7);  notesChordViews.add(notesChords8);
        notesChordViews.add(notesChords9);  notesChordViews.add(notesChords10);
        notesChordViews.add(notesChords11); notesChordViews.add(notesChords12);
        notesChordViews.add(notesChords13); notesChordViews.add(notesChords14);
        notesChordViews.add(notesChords15); notesChordViews.add(notesChords16);
        notesChordViews.add(notesChords17);

        measures1 = rootView.findViewById(R.id.lblMeasures1);
        measures2 = rootView.findViewById(R.id.lblMeasures2);
        measures3 = rootView.findViewById(R.id.lblMeasures3);
        measures4 = rootView.findViewById(R.id.lblMeasures4);
        measureViews = new ArrayList();
        measureViews.add(measures1); measureViews.add(measures2); measureViews.add(measures3); measureViews.add(measures4);

        song1 = rootView.findViewById(R.id.lblSong1);
        song2 = rootView.findViewById(R.id.lblSong2);
        song3 = rootView.findViewById(R.id.lblSong3);
        song4 = rootView.findViewById(R.id.lblSong4);
        song5 = rootView.findViewById(R.id.lblSong5);
        songViews = new ArrayList();
        songViews.add(song1); songViews.add(song2); songViews.add(song3); songViews.add(song4); songViews.add(song5);

        others1 = rootView.findViewById(R.id.lblOthers1);
        others2 = rootView.findViewById(R.id.lblOthers2);
        otherViews = new ArrayList();
        otherViews.add(others1); otherViews.add(others2);

        // One listener instance serves all 28 labels across the four lists.
        View.OnTouchListener lblContextMenuListener = new ClickTouchListener(this,3);
        int viewsCount = 0;

        viewsCount = notesChordViews.size();
        for(index = 0; index < viewsCount; index++){
            TextView textView = (TextView) notesChordViews.get(index);
            textView.setOnTouchListener(lblContextMenuListener);
        }
        viewsCount = measureViews.size();
        for(index = 0; index < viewsCount; index++){
            TextView textView = (TextView) measureViews.get(index);
            textView.setOnTouchListener(lblContextMenuListener);
        }
        viewsCount = songViews.size();
        for(index = 0; index < viewsCount; index++){
            TextView textView = (TextView) songViews.get(index);
            textView.setOnTouchListener(lblContextMenuListener);
        }
        viewsCount = otherViews.size();
        for(index = 0; index < viewsCount; index++){
            TextView textView = (TextView) otherViews.get(index);
            textView.setOnTouchListener(lblContextMenuListener);
        }


        // Nothing is drawn into the guide views here. showCurrentGuide must run before page 0
        // appears, and the buttons keep their layout visibility until then.
        guideIndex = 0;
        quickGuideLayout.setVisibility(View.GONE);
        tutorialsScroll.setVisibility(View.VISIBLE);
    }

    /**
     * With 15 English keys, index 0 hides Prev and shows Next, and index 14 hides Next because 14
     * < 14 is false. With 21 drawable keys, Next hides at 20. An empty list gives size minus 1 =
     * -1, so Next stays hidden.
     */
    public final void updateNavButtons() {
        prevButton.setVisibility(guideIndex > 0 ? View.VISIBLE : View.GONE);
        if(isEnglish) {
            nextButton.setVisibility(guideIndex < imageGuideKeys.size() - 1 ? View.VISIBLE : View.GONE);
        } else {
            nextButton.setVisibility(guideIndex < textGuideKeys.size() - 1 ? View.VISIBLE : View.GONE);
        }
    }
    
    
    /**
     * Draws the page at guideIndex from the active list. When the index is not below that list's
     * size, the views and button visibility stay as they were.
     */
    public final void showCurrentGuide() {
        if(isEnglish) {
            // The title and detail bound uses guideTitleIds. The image block below checks
            // imageGuideKeys separately, and only it refreshes the buttons.
            if (guideIndex < guideTitleIds.size()) {
                guideTitle.setText(getString((int) guideTitleIds.get(guideIndex)));
                guideDetail.setText(getString((int) guideDetailIds.get(guideIndex)));
            }
            if (guideIndex < imageGuideKeys.size()) {
                String imagePath = (String) imageGuideKeys.get(guideIndex);

                // With key "gt3" on a tablet, this builds an img tag with src gt3.gif and width
                // 512; phones get width 310.
                String html = "<img src=\"" + imagePath + ".gif\" width=\"" + (AppSettings.isTablet ? "512" : "310") + "\">";
                // The base URL resolves the relative src against the quick_guide folder in the app
                // assets, so gt3.gif loads from there.
                guideWebView.loadDataWithBaseURL("file:///android_asset/quick_guide/", html, "text/html", "UTF-8", "");

                updateNavButtons();
            }
        } else {
            if (guideIndex < textGuideKeys.size()) {
                int guideDrawableId = (int) textGuideKeys.get(guideIndex);
                // The drawable is resolved through AppSettings.appContext resources rather than
                // through the fragment.
                guideImage.setImageDrawable(AppSettings.appContext.getResources().getDrawable(guideDrawableId));
                updateNavButtons();
            }
        }
    }
    
    
    /**
     * Advances without a bound check and relies on updateNavButtons having hidden Next on the last
     * page.
     */
    public void btnNextPressed(View paramView) {
            guideIndex += 1;
            showCurrentGuide();
    }

    /**
     * Steps back without a bound check and relies on updateNavButtons hiding Prev at index 0.
     */
    public void btnPrevPressed(View paramView) {
            guideIndex -= 1;
            showCurrentGuide();
    }
}
