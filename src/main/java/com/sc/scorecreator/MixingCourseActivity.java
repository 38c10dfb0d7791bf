/*
 * Shows a mixing course either as a scrollable list of cards or, once a lesson is picked, as a
 * WebView that renders that lesson's bundled HTML with injected styles and next-step links.
 * showCourseList and showLesson switch between the two modes by toggling the visibility of the
 * same views, and currentLesson records which mode is active, with null meaning the list.
 * onLayoutReady reads that field to either go back to the list or finish the activity. The list is
 * built from the createCard, addCardRow, createIconView and createLabel helpers, and dp converts
 * every density-independent size. While the loading flag is set, loadCourseAsync returns without
 * starting another background load.
 */
package com.sc.scorecreator;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.e0_2;

import app.view.DelayedViewAction;

import app.compose.view.ComposeViewHelper;
import app.ui3.AppSettings;
import app.ui3.BackgroundTask;
import app.ui3.LayoutChangeListener;
import app.ui3.SongInfo;
import app.ui4.ClickHandler;
import app.ui4.LocalizedBaseActivity;
import app.ui4.MixingCourseClickListener;
import app.view.FormViewUtils;
import app.web.AdWebViewClient;

import app.course.CourseManager;

import java.util.ArrayList;

public class MixingCourseActivity extends LocalizedBaseActivity {

  /**
   * Value 0, passed as the mode to the back button's listener and to each lesson row's
   * ClickHandler.
   */
  public static final int MODE_DEFAULT = 0;

  public CourseManager courseManager;

  public ScrollView scrollView;
  public LinearLayout cardContainer;
  public WebView lessonWebView;
  public TextView titleView;
  public View backButton;
  public View doneButton;
  public View progressBar;
  /**
   * Null while the list is showing. showLesson sets it and showCourseList clears it, so it always
   * matches the visible mode.
   */
  public SongInfo currentLesson;
  /**
   * Once set, it makes later loadCourseAsync calls return immediately.
   */
  public boolean loading;

  /**
   * Shows the progress bar, then runs a BackgroundTask on a new thread. The task is given a
   * Handler on the main looper, which is the thread that views must be changed on.
   */
  public void loadCourseAsync(String languageCode) {
    if (loading)
      return;
    loading = true;
    progressBar.setVisibility(View.VISIBLE);
    final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    Thread thread = new Thread(new BackgroundTask(this, languageCode, uiThreadHandler));
    thread.start();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Posted rather than run directly, so the work happens on a later pass of the UI queue, after
    // the new configuration has reached the views.
    scrollView.post(new e0_2(this, 17));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be inflated before any of the findViewById calls below.
    setContentView(R.layout.activity_mixing_course);
    ComposeViewHelper.installInsetsListener(findViewById(R.id.rootLayout));

    // Supplies the title, group titles, lesson lists and practice title that both modes read.
    courseManager = CourseManager.get(this);

    scrollView = findViewById(R.id.svCourse);
    cardContainer = findViewById(R.id.loCourseCards);
    lessonWebView = findViewById(R.id.wvLesson);
    titleView = findViewById(R.id.lblCourseTitle);
    backButton = findViewById(R.id.btnCourseBack);
    doneButton = findViewById(R.id.btnCourseDone);
    progressBar = findViewById(R.id.pbCourse);

    // The two buttons share one listener class and are told apart only by their mode number: 0 for
    // back, 1 for done.
    backButton.setOnClickListener(new MixingCourseClickListener(this, MODE_DEFAULT));
    doneButton.setOnClickListener(new MixingCourseClickListener(this, 1));

    // Lesson pages are loaded from the bundled assets.
    lessonWebView.setBackgroundColor(Color.WHITE);
    lessonWebView.getSettings().setAllowFileAccess(true);
    lessonWebView.getSettings().setJavaScriptEnabled(true);
    lessonWebView.setWebViewClient(new AdWebViewClient(this, 4));

    scrollView.addOnLayoutChangeListener(new LayoutChangeListener(this, 3));

    // The activity always opens in list mode.
    showCourseList();
  }

  @Override
  protected void onDestroy() {
    // The WebView is destroyed before super.onDestroy, because nothing uses it after this point.
    lessonWebView.destroy();
    super.onDestroy();
  }

  @Override
  public void onLayoutReady() {
    // Return to the course list while a lesson is open; otherwise close.
    if (currentLesson != null) {
      showCourseList();
    } else
      finish();
  }

  public void showLesson(SongInfo lesson) {
    currentLesson = lesson;
    // Numbered lessons get a prefix, so lesson 3 titled "Intro" shows "3. Intro". A negative
    // number shows only the title.
    titleView.setText(lesson.number >= 0 ? lesson.number + ". " + lesson.title : lesson.title);
    // These four lines are the mirror image of the visibility changes in showCourseList.
    backButton.setVisibility(View.VISIBLE);
    doneButton.setVisibility(View.GONE);
    scrollView.setVisibility(View.GONE);
    lessonWebView.setVisibility(View.VISIBLE);

    int brand = getColor(R.color.sc_brand);
    // Masking with 0xFFFFFF drops the alpha byte so the color fits a six-digit CSS hex value. For
    // example, 0xFF00AA88 becomes "#00AA88".
    String accent = String.format(java.util.Locale.US, "#%06X", 0xFFFFFF & brand);
    // This style block goes before the lesson body. The .device-iphone and .device-ipad selectors
    // match the wrapper div that is built further down.
    String css = "<style>"
      + "body { padding: 16px 18px 28px 18px; max-width: 680px; margin: 0 auto; }"
      + "h1 { font-size: 24px; line-height: 1.25; margin: 4px 0 14px 0; color: #182834; }"
      + "h2 { font-size: 18px; margin: 20px 0 8px 0; color: #007669; }"
      + "h3 { font-size: 16px; margin: 16px 0 6px 0; }"
      + "audio { width: 100%; margin: 4px 0 12px 0; }"
      + "table { border-collapse: collapse; margin: 0 0 12px 0; } "
      + "td, th { border-bottom: 1px solid #DDE7E6; padding: 4px 8px; "
      + "text-align: left; }"
      + ".draft { color: #8A979C; font-style: italic; }"
      // Show only the panels meant for the current device class.
      + ".device-iphone .ipad-only, .device-ipad .iphone-only { display: none !important; }"
      // Screenshots: centred and capped in width; .phone figures get a smaller cap.
      + "figure { margin: 6px 0 16px 0; } figure img { display: block; "
      + "margin: 0 auto; max-width: min(100%, 520px); box-shadow: 0 1px 6px "
      + "rgba(0,0,0,0.18); border-radius: 0; }"
      + "figure.phone img { max-width: min(100%, 300px); } "
      + "figcaption { font-size: 13px !important; color: #5C6B70; "
      + "text-align: center; margin-top: 6px; }"
      + ".listen { background: #F1F8F7; border-radius: 12px; padding: 10px 12px "
      + "2px 12px; margin: 0 0 14px 0; }"
      + ".listen p { margin: 0 0 4px 0; } .listen audio { margin: 0 0 8px 0; }"
      + ".tip { border-left: 4px solid " + accent + "; background: #F1F8F7; "
      + "padding: 8px 12px; border-radius: 0 10px 10px 0; margin: 0 0 12px 0; }"
      + "ol.steps > li { margin-bottom: 8px; }"
      + "a { color: #007669; font-weight: 600; }"
      + ".video { margin: 6px 0 16px 0; text-align: center; } "
      + ".video video { width: 100%; max-width: 300px; border-radius: 12px; "
      + "box-shadow: 0 1px 6px rgba(0,0,0,0.18); }"
      + ".video p { font-size: 13px !important; color: #5C6B70; "
      + "margin-top: 6px; }"
      + "details { background: #F6F8F8; border-radius: 10px; padding: 8px 12px; "
      + "margin: 0 0 8px 0; }"
      + "summary { font-weight: 600; } details[open] summary { margin-bottom: 6px; }"
      // Tappable next-step actions below the lesson.
      + ".course-buttons { margin-top: 28px; border-top: 1px solid #DDE7E6; "
      + "padding-top: 18px; }"
      + ".course-buttons a { display: block; text-align: center; "
      + "text-decoration: none; font-weight: 600; font-size: 16px; "
      + "padding: 12px; margin: 0 0 10px 0; border-radius: 12px; "
      + "color: #007669; background: #E3F6F3; }"
      + ".course-buttons a.primary { color: "
      + String.format(java.util.Locale.US, "#%06X",
        0xFFFFFF & getColor(R.color.sc_on_brand)) + "; background: " + accent + "; }"
      + "</style>";
    // Next-step buttons shown below the lesson body.
    StringBuilder buttonsHtml = new StringBuilder();
    buttonsHtml.append("<div class=\"course-buttons\">");
    if (lesson.practiceSong != null) {
      buttonsHtml.append("<a class=\"primary\" href=\"sccourse://practice\">")
        .append(getString(R.string.mixing_course_open_practice))
        .append("</a><a href=\"sccourse://start\">")
        .append(getString(R.string.mixing_course_start_lesson)).append("</a>");
    }
    if (lesson.number >= 0) {
      // The label is worked out when the page is rendered, so marking the lesson done does not
      // change it until the page is rebuilt.
      buttonsHtml.append("<a href=\"sccourse://done\">")
        .append(doneLabel(lesson)).append("</a>");
    }

    // Offer the following lesson in list order, if there is one.
    ArrayList<SongInfo> lessons = courseManager.getLessons();
    // If the lesson is not in the list, indexOf gives -1 and there is no next link. The last
    // lesson also gets none: with 5 lessons, index 4 gives 5 < 5, which is false.
    int lessonNum = lessons.indexOf(lesson);
    SongInfo nextLesson = lessonNum >= 0 && lessonNum + 1 < lessons.size()
      ? lessons.get(lessonNum + 1)
      : null;
    if (nextLesson != null) {
      buttonsHtml.append("<a href=\"sccourse://next\">")
        .append(String.format(getString(R.string.mixing_course_next),
          nextLesson.title))
        .append("</a>");
    }
    buttonsHtml.append("</div>");

    // The class is chosen from AppSettings.isTablet, so the CSS rule above hides the panels meant
    // for the other device class.
    String content = css +
      "<div class=\"" + (AppSettings.isTablet ? "device-ipad" : "device-iphone") + "\">" +
      CourseManager.readAsset(this, "MixingCourse/lessons/" + lesson.id + ".html") +
      "</div>" + buttonsHtml;
    StringBuilder html = new StringBuilder();
    // The base URL is the lesson's own asset path, so relative image, audio and link paths in its
    // HTML resolve against the lessons folder.
    html.append("file:///android_asset/MixingCourse/lessons/")
      .append(lesson.id)
      .append(".html");
    lessonWebView.loadDataWithBaseURL(
      html.toString(),
      FormViewUtils.wrapInHtmlDocument(content), "text/html", "utf-8", null);
  }

  /**
   * Shows the course overview: the practice card on top, then one card per
   * lesson group.
   */
  public void showCourseList() {
    // Clearing this makes onLayoutReady finish the activity instead of returning to the list.
    currentLesson = null;
    titleView.setText(courseManager.title);
    backButton.setVisibility(View.GONE);
    doneButton.setVisibility(View.VISIBLE);
    lessonWebView.setVisibility(View.GONE);
    // Replaces the hidden lesson page, so its content does not keep running behind the list.
    lessonWebView.loadUrl("about:blank");
    scrollView.setVisibility(View.VISIBLE);
    // The scroll offset is read before the cards are removed, because rebuilding resets it. It is
    // then handed to the DelayedViewAction that is posted at the end.
    int scrollY = scrollView.getScrollY();
    cardContainer.removeAllViews();

    // Practice entry in its own card above the course groups.
    LinearLayout hands = createCard();
    TextView handsLabel = createLabel(
      getString(R.string.mixing_course_open_practice), 16, true);
    TextView handsSub = new TextView(this);
    handsSub.setText(String.format(
      getString(R.string.mixing_course_practice_note),
      courseManager.practiceTitle, CourseManager.getPracticeLocation()));
    handsSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    handsSub.setTextColor(Color.rgb(107, 122, 128));
    LinearLayout handsStack = new LinearLayout(this);
    handsStack.setOrientation(LinearLayout.VERTICAL);
    handsStack.addView(handsLabel);
    LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
    subParams.topMargin = dp(2);
    handsStack.addView(handsSub, subParams);
    ImageView handsIcon = createIconView(R.drawable.ic_form_music_note_list);
    ImageView handsChevron = new ImageView(this);
    handsChevron.setImageResource(R.drawable.ic_form_chevron_right);
    handsChevron.setImportantForAccessibility(
      View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout handsRow = addCardRow(
      hands, handsIcon, handsStack, handsChevron);
    // The practice row uses mode 2 of the listener that the buttons also use.
    handsRow.setOnClickListener(new MixingCourseClickListener(this, 2));
    handsRow.setContentDescription(handsLabel.getText());
    cardContainer.addView(hands);

    // groupTitles and groupLessons are indexed in parallel, so groupLessons needs an entry for
    // every title.
    for (int g = 0; g < courseManager.groupTitles.size(); g++) {
      LinearLayout card = createCard();
      // Group heading row above the lessons it covers.
      int headingIcon;
      // With 4 groups the icons are headphones, sliders, waves and seal. With 2 groups the g == 1
      // check comes first, so the second group gets sliders and no seal appears.
      if (g == 0) headingIcon = R.drawable.ic_form_headphones;
      else if (g == 1) headingIcon = R.drawable.ic_form_sliders;
      else if (g + 1 < courseManager.groupTitles.size()) headingIcon = R.drawable.ic_form_radio_waves;
      else headingIcon = R.drawable.ic_form_seal_check;
      addCardRow(card, createIconView(headingIcon),
        createLabel(courseManager.groupTitles.get(g), 17, true));
      for (SongInfo lesson : courseManager.groupLessons.get(g)) {
        // The separator starts 52dp in, which lines it up after the badge column: 14dp row padding
        // plus the 26dp badge plus a 12dp margin.
        View sep = new View(this);
        sep.setBackgroundColor(getColor(R.color.sc_separator));
        LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, 1);
        sepParams.setMarginStart(dp(52));
        card.addView(sep, sepParams);

        // Number badge: lessons without a number get a short label instead.
        TextView badge = new TextView(this);
        badge.setText(lesson.number >= 0 ? String.valueOf(lesson.number) : "A–Z");
        badge.setGravity(Gravity.CENTER);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP,
          lesson.number >= 0 ? 13 : 10);
        badge.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        badge.setTextColor(getColor(R.color.sc_accent_text));
        badge.setBackgroundResource(R.drawable.form_number_badge_bg);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
          dp(26), dp(26));
        badge.setLayoutParams(bp);
        badge.setImportantForAccessibility(
          View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        TextView title = createLabel(lesson.title, 16, false);
        // The done state is read once per rebuild, so a change shows in the list only after
        // showCourseList runs again.
        boolean done = CourseManager.isDone(lesson);
        View row;
        // When minutes is positive, a one-line duration subtitle is stacked under the title.
        // Otherwise the title stands alone.
        if (lesson.minutes > 0) {
          TextView sub = new TextView(this);
          sub.setText(String.format(
            getString(R.string.mixing_course_minutes), lesson.minutes));
          sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
          sub.setTextColor(Color.rgb(107, 122, 128));
          sub.setMaxLines(1);
          ImageView tail;
          if (done) {
            tail = new ImageView(this);
            tail.setImageResource(R.drawable.ic_course_done);
            tail.setImportantForAccessibility(
              View.IMPORTANT_FOR_ACCESSIBILITY_NO);
          } else {
            tail = new ImageView(this);
            tail.setImageResource(R.drawable.ic_form_chevron_right);
            tail.setImportantForAccessibility(
              View.IMPORTANT_FOR_ACCESSIBILITY_NO);
          }
          LinearLayout lessonStack = new LinearLayout(this);
          lessonStack.setOrientation(LinearLayout.VERTICAL);
          lessonStack.addView(title);
          LinearLayout.LayoutParams lessonSubParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
          lessonSubParams.topMargin = dp(2);
          lessonStack.addView(sub, lessonSubParams);
          row = addCardRow(card, badge, lessonStack, tail);
        } else {
          ImageView tail;
          if (done) {
            tail = new ImageView(this);
            tail.setImageResource(R.drawable.ic_course_done);
            tail.setImportantForAccessibility(
              View.IMPORTANT_FOR_ACCESSIBILITY_NO);
          } else {
            tail = new ImageView(this);
            tail.setImageResource(R.drawable.ic_form_chevron_right);
            tail.setImportantForAccessibility(
              View.IMPORTANT_FOR_ACCESSIBILITY_NO);
          }
          row = addCardRow(card, badge, title, tail);
        }
        // Each row gets a handler holding the exact lesson it was built for.
        row.setOnClickListener(new ClickHandler(MODE_DEFAULT, this, lesson));
        // Screen readers hear the done status from this text, because the check icon is excluded
        // from accessibility.
        row.setContentDescription(done
          ? lesson.title + ", " + getString(R.string.mixing_course_lesson_done)
          : lesson.title);
      }
      cardContainer.addView(card);
    }

    // Re-center the cards if the width is already known.
    updateSidePadding();
    scrollView.post(new DelayedViewAction(scrollY, 5, this));
  }

  /** Centres the cards in a column at most 640dp wide. */
  public void updateSidePadding() {
    // Before the first layout the width is 0, so the method does nothing. That is why it is safe
    // to call during a rebuild.
    int viewWidth = scrollView.getWidth();
    if (viewWidth <= 0)
      return;  // not laid out yet
    int contentWidth = dp(640);
    // At density 2, a 1600px width gives (1600 - 1280) / 2 = 160px on each side. A 720px width
    // gives a negative value, so the 32px minimum (16dp) is used instead.
    int side = Math.max(dp(16), (viewWidth - contentWidth) / 2);
    cardContainer.setPadding(side, cardContainer.getPaddingTop(),
      side, cardContainer.getPaddingBottom());
  }

  /**
   * A fixed 26dp tile with 5dp padding on each side leaves 16dp for the image.
   */
  public ImageView createIconView(int resource) {
    ImageView icon = new ImageView(this);
    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
      dp(26), dp(26));
    icon.setLayoutParams(ip);
    icon.setPadding(dp(5), dp(5), dp(5), dp(5));
    icon.setBackgroundResource(R.drawable.form_icon_tile_bg);
    icon.setImageResource(resource);
    // Decorative, the row/card announce text.
    icon.setImportantForAccessibility(
      View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return icon;
  }

  public TextView createLabel(String text, int sizeSp, boolean bold) {
    TextView label = new TextView(this);
    label.setText(text);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    label.setTextColor(getColor(R.color.sc_text));
    if (bold)
      label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return label;
  }

  public LinearLayout createCard() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackgroundResource(R.drawable.form_card_bg);
    card.setElevation(dp(2));
    card.setOutlineAmbientShadowColor(getColor(R.color.sc_card_shadow));
    card.setOutlineSpotShadowColor(getColor(R.color.sc_card_shadow));
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
    cp.topMargin = dp(16);
    card.setLayoutParams(cp);
    return card;
  }

  /**
   * The icon comes first, the content fills the remaining width through weight 1 on a zero width,
   * and trailing views wrap their content. Only rows with at least one trailing view get the
   * ripple and become clickable and focusable, so group heading rows stay inert.
   */
  public LinearLayout addCardRow(LinearLayout card, View icon, View content,
                                 View... trailing) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(52));
    row.setPadding(dp(14), dp(8), dp(14), dp(8));
    row.addView(icon);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
      0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    p.setMarginStart(dp(12));
    row.addView(content, p);
    for (View v : trailing) {
      LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
      tp.setMarginStart(dp(10));
      row.addView(v, tp);
    }
    if (trailing.length > 0) {
      TypedValue ripple = new TypedValue();
      getTheme().resolveAttribute(
        android.R.attr.selectableItemBackground, ripple, true);
      row.setBackgroundResource(ripple.resourceId);
      row.setClickable(true);
      row.setFocusable(true);
    }
    card.addView(row, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT));
    return row;
  }

  /**
   * Done lessons get a check mark plus the done string. Other lessons get the mark-done prompt.
   */
  public String doneLabel(SongInfo lesson) {
    if (CourseManager.isDone(lesson))
      return "✓ " + getString(R.string.mixing_course_lesson_done);
    return getString(R.string.mixing_course_mark_done);
  }

  public int dp(float value) {
    // The result is rounded to whole pixels. For example, 16dp at density 2.625 gives 42.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

}
