/*
 * Lets a WebView's video fill the screen over a SongEditingActivity in mode 0, or over a
 * TutorialDetailActivity in any other mode. onShowCustomView records the decor view's system UI
 * flags, the requested orientation and WebView's callback, then lays the page's view over the
 * whole decor view. onHideCustomView removes that view, puts back the recorded flags and
 * orientation, and tells WebView the view is gone. The two methods share customView,
 * customViewCallback and the saved values. A hide therefore needs an earlier show, because it
 * calls the saved callback.
 */
package app.ui4;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.TutorialDetailActivity;

public final class FullscreenVideoClient extends WebChromeClient {
    public final int mode;
    public final LocalizedBaseActivity host;
    /**
     * This is non-null only while a fullscreen view is up; onShowCustomView uses it to tell a show
     * from a repeat show.
     */
    public android.view.View customView;
    public android.webkit.WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * The decor view's flags from before fullscreen, written back on hide.
     */
    public int savedUiVisibility;
    /**
     * The requested orientation from before fullscreen, written back on hide.
     */
    public int savedOrientation;
    public FullscreenVideoClient(LocalizedBaseActivity host, int mode) { this.mode = mode; this.host = host; }
    @Override public final void onHideCustomView() {
        switch (mode) {
        case 0:
            SongEditingActivity activity = (SongEditingActivity)host;
            // The decor view is treated as a FrameLayout, so the custom view sits above all of the
            // activity's content.
            FrameLayout content = (FrameLayout)activity.getWindow().getDecorView();
            content.removeView(customView);
            customView = null;
            activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
            activity.setRequestedOrientation(savedOrientation);
            // WebView is told last, after the window is back to its earlier state; the callback is
            // then cleared so it cannot be called twice.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            break;
        default:
        TutorialDetailActivity activity2 = (TutorialDetailActivity)host;
        FrameLayout content2 = (FrameLayout)activity2.getWindow().getDecorView();
        content2.removeView(customView);
        customView = null;
        activity2.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
        activity2.setRequestedOrientation(savedOrientation);
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        break;
        }
    }
    @Override public final void onShowCustomView(View view,
            android.webkit.WebChromeClient.CustomViewCallback callback) {
        switch (mode) {
        case 0:
            SongEditingActivity activity = (SongEditingActivity)host;
            // A show that arrives while a view is already up ends the current fullscreen instead
            // of replacing it; the new view and callback are dropped.
            if (customView != null) {
                onHideCustomView();
            } else {
                customView = view;
                savedUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                // The orientation is saved even though this method does not change it, so hide can
                // restore it.
                savedOrientation = activity.getRequestedOrientation();
                customViewCallback = callback;
                FrameLayout content = (FrameLayout)activity.getWindow().getDecorView();
                content.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The decor view's system UI flags are set to the fixed value 3846; hide restores
                // savedUiVisibility.
                activity.getWindow().getDecorView().setSystemUiVisibility(3846);
            }
            break;
        default:
        TutorialDetailActivity activity2 = (TutorialDetailActivity)host;
        // This branch mirrors mode 0 for the tutorial screen.
        if (customView != null) {
            onHideCustomView();
        } else {
            customView = view;
            savedUiVisibility = activity2.getWindow().getDecorView().getSystemUiVisibility();
            savedOrientation = activity2.getRequestedOrientation();
            customViewCallback = callback;
            FrameLayout content2 = (FrameLayout)activity2.getWindow().getDecorView();
            content2.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            activity2.getWindow().getDecorView().setSystemUiVisibility(3846);
        }
        break;
        }
    }
}
