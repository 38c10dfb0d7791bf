/*
 * Routes WebView callbacks to one of several screens by the mode fixed at construction, casting
 * the stored owner to that screen's type on each callback. For the course screen it intercepts
 * link taps and turns custom-scheme links, local lesson pages and web links into lesson
 * navigation, progress toggling or an external viewer. For help and tutorial pages it reacts to a
 * finished load by measuring content, scrolling to an anchor or reading the page height back
 * through a callback. The two final fields are the only state.
 */
package app.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.dialog.HelpCardDialog;
import app.dialog.IntParseCallback;
import app.dialog.TutorialDialog;
import app.loops.SongLibrary;
import app.ui3.AppSettings;
import app.ui3.SongInfo;
import app.util.compat.BackgroundTaskRunnable;

import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.MixingCourseActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.RecordingActivity;
import com.sc.scorecreator.SongEditingActivity;

import app.course.CourseManager;

import java.util.ArrayList;
import java.util.HashSet;

import app.ui4.DialogClickListener;

/**
 * Общий WebViewClient; поведение выбирается режимом: 4 — навигация по урокам курса сведения,
 * остальные — действия после загрузки справочных страниц.
 */
public final class AdWebViewClient extends WebViewClient {
    /**
     * The owner's type depends on mode: 1 HelpCardDialog, 2 TutorialDialog, 3
     * ExportActivity, 4 MixingCourseActivity, 5 RecordingActivity, 6 SongEditingActivity. A
     * mismatched pair throws ClassCastException at the first callback.
     */
    public final Object owner;
    /**
     * Selects the branch in both callbacks: only 4 customizes shouldOverrideUrlLoading, while 1,
     * 2, 3, 5 and 6 customize onPageFinished; any other value falls back to WebViewClient's
     * defaults.
     */
    public final int mode;

    public AdWebViewClient(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * Returning true keeps the WebView from loading the URL itself; mode 4 returns true for every
     * sccourse link, every local .html link and every http or https link, and false for anything
     * else.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (mode) {
            case 4: {
                var a = (MixingCourseActivity) owner;
                var uri = request.getUrl();

                var scheme = uri.getScheme();
                // Every sccourse link is consumed, even when no lesson is shown or the host is
                // missing or unknown, so nothing loads in those cases.
                if ("sccourse".equals(scheme)) {
                    var host = uri.getHost();
                    SongInfo current = a.currentLesson;
                    if (current != null && host != null) {
                        switch (host) {
                            case "practice": {
                                a.loadCourseAsync(null);
                            }
                            break;
                            case "next": {
                                ArrayList<SongInfo> lessons = a.courseManager.getLessons();
                                SongInfo next = null;

                                // indexOf gives -1 when the current lesson is not in the list,
                                // making nextIndex 0 and failing the lower bound; on the last of
                                // five lessons nextIndex is 5 and fails the upper bound, so both
                                // cases leave the page unchanged.
                                int nextIndex = lessons.indexOf(current) + 1;
                                if (0 < nextIndex && nextIndex < lessons.size()) {
                                    next = lessons.get(nextIndex);
                                }

                                if (next != null) a.showLesson(next);
                            }
                            break;
                            case "start": {
                                // When no song file with the course name and the fixed new-file
                                // name exists yet, the lesson loads straight away from its
                                // comment; otherwise the user must confirm replacing it, and the
                                // positive button carries the same comment to DialogClickListener.
                                if (!SongLibrary.songFileExists(a.courseManager.courseName, CourseManager.newFileName())) {
                                    a.loadCourseAsync(a.currentLesson.comment);
                                } else {
                                    String url = a.currentLesson.comment;
                                    new AlertDialog.Builder(a)
                                            .setTitle(R.string.mixing_course_start_lesson)
                                            .setMessage(R.string.mixing_course_start_lesson_question)
                                            .setNegativeButton(R.string.question_cancel, null)
                                            .setPositiveButton(R.string.mixing_course_replace, new DialogClickListener(a, url, 0))
                                            .show();
                                }
                            }
                            break;
                            case "done": {
                                // The stored flag is toggled: a lesson not yet done is marked, and
                                // a done one is unmarked.
                                boolean markDone = !CourseManager.isDone(current);

                                // сохраняем состояние завершения в настройках
                                SongInfo lesson = a.currentLesson;

                                // The set returned by getStringSet must not be modified in place,
                                // so it is copied before editing.
                                HashSet<String> lessonsDone = new HashSet<>(AppSettings.appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE)
                                        .getStringSet("mixingCourseDone", new HashSet<>()));

                                // Removing first and re-adding only when marking lets the same two
                                // steps handle both directions, and the set keeps a title from
                                // appearing twice.
                                lessonsDone.remove(lesson.title);

                                if (markDone) {
                                    lessonsDone.add(lesson.title);
                                }

                                AppSettings.appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE)
                                        .edit().putStringSet("mixingCourseDone", lessonsDone).apply();

                                // обновление лейбла завершения без перезагрузки
                                a.lessonWebView.evaluateJavascript("document.querySelector('a[href=\"sccourse://done\"]').textContent = " +
                                        "'" + a.doneLabel(a.currentLesson).replace("\\", "\\\\").replace("'", "\\'") + "';", null);
                            }
                            break;
                        }
                    }
                    return true;
                } else {
                    var path = uri.getPath();
                    if ("file".equals(scheme) && path != null && path.endsWith(".html")) {
                        String name = uri.getLastPathSegment();
                        // Strips the extension to get the lesson title, so a link ending in
                        // Intro.html selects the lesson titled Intro; the first lesson with that
                        // title wins.
                        String lessonName = name.substring(0, name.length() - ".html".length());
                        SongInfo lesson = null;
                        for (SongInfo candidate : a.courseManager.getLessons()) {
                            if (candidate.title.equals(lessonName)) {
                                lesson = candidate;
                                break;
                            }
                        }
                        // If no title matches, nothing changes, yet the link is still consumed by
                        // the return below.
                        if (lesson != null) {
                            a.showLesson(lesson);
                        }
                        return true; // Предотвратить загрузку самой страницы
                    } else if ("http".equals(scheme) || "https".equals(scheme)) {
                        // Web links open in another app through ACTION_VIEW; a failure to start
                        // it, such as no app able to handle the link, is only printed, and the
                        // link is consumed either way.
                        try {
                            a.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                        return true;
                    }
                }
            }
            // Any other scheme returns false so the WebView loads it itself.
            return false;
            default:
                return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        switch (mode) {
            case 1: {
                ((HelpCardDialog) owner).measureContent();
                // The content is measured as soon as the page finishes and once more through a
                // runnable posted 350 ms later on the WebView's message queue.
                webView.postDelayed(new PageMeasureRunnable(this, 11), 350);
            }
            break;
            case 2: {
                TutorialDialog dialog = (TutorialDialog) owner;
                // Scrolls to the element whose id equals the dialog's url field; the if guard
                // makes a missing element a no-op.
                String js = "var e = document.getElementById('" + dialog.url + "'); "
                        + "if (e) { e.scrollIntoView(); }";
                webView.evaluateJavascript(js, null);
                // The same script is handed to a runnable posted 350 ms later.
                webView.postDelayed(new BackgroundTaskRunnable(6, webView, js), 350);
            }
            break;
            case 3: {
                var activity = (ExportActivity) owner;
                activity.measureHelpContent();
                // Same two-step measurement as mode 1, with its own runnable kind.
                webView.postDelayed(new PageMeasureRunnable(this, 16), 350);
            }
            break;
            case 5: {
                var a = (RecordingActivity) owner;
                // Math.ceil rounds the fractional CSS height up, so 412.3 becomes 413, and the
                // result reaches IntParseCallback, built with the activity and kind 2, as the
                // string evaluateJavascript returns.
                a.helpView.evaluateJavascript("Math.ceil(document.body.getBoundingClientRect().height)",
                        new IntParseCallback(a, 2));
            }
            break;
            case 6: {
                var a = (SongEditingActivity) owner;
                // Same height query as mode 5, for the editing screen's help view with kind 3.
                a.helpWebView.evaluateJavascript("Math.ceil(document.body.getBoundingClientRect().height)",
                        new IntParseCallback(a, 3));
            }
            break;
            default:
                // Mode 4 and unknown modes keep WebViewClient's default handling.
                super.onPageFinished(webView, url);
                break;
        }
    }
}
