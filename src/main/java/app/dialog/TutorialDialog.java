/*
 * The constructor only stores the page, title and url and fixes the folder name. The whole view
 * tree is built in show() on each call. The tree is a vertical layout with a header, a card
 * holding a WebView, and a button. The WebView height and window width are derived from screen
 * pixels through dpToPx. The page path is probed first and then read into a string, which
 * FormViewUtils wraps. It is loaded with its folder as the base URL, so relative links and images
 * resolve. Failed reads give an empty page instead of an exception.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.view.FormViewUtils;
import app.web.AdWebViewClient;

import com.sc.scorecreator.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// Dialog showing a tutorial page from the assets in the app language, falling
// back to English, under a header with icon and title and above a "done" button.
public final class TutorialDialog extends Dialog {

    public final String appName;
    public final String page;
    public final String title;
    public final String url;
    /**
     * Stays true across show() calls, so the feature is requested only once per dialog.
     */
    private boolean noTitleRequested;

    public TutorialDialog(Context context, String page, String title, String url) {
        super(context);
        // Fixed for every instance, and used as a folder name in the asset path.
        this.appName = "Notes&Chords";
        this.page = page;
        this.title = title;
        this.url = url;
    }

    /**
     * For example, 16dp at density 2.625 is 42.0, which rounds to 42 px.
     */
    public int dpToPx(float f) {
        return Math.round(f * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void show() {
        // The feature must be requested before setContentView, so only on the first call, while
        // show() rebuilds and sets the content on every call.
        if (!this.noTitleRequested) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.noTitleRequested = true;
        }
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dpToPx(16.0f), dpToPx(16.0f), dpToPx(16.0f), dpToPx(16.0f));
        layout.setBackgroundResource(R.drawable.songs_dialog_bg);
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dpToPx(32.0f));
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(28.0f), dpToPx(28.0f)));
        imageView.setPadding(dpToPx(5.0f), dpToPx(5.0f), dpToPx(5.0f), dpToPx(5.0f));
        imageView.setBackgroundResource(R.drawable.songs_dialog_icon_bg);
        imageView.setImageResource(R.drawable.ic_form_question);
        header.addView(imageView);
        TextView textView = new TextView(context);
        // A zero width with weight 1 makes the title take the header width left after the icon.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        layoutParams.setMarginStart(dpToPx(10.0f));
        textView.setLayoutParams(layoutParams);
        // In sp, so the size follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        textView.setTextColor(context.getColor(R.color.sc_text));
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textView.setText(title);
        header.addView(textView);
        layout.addView(header);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.form_card_bg);
        card.setPadding(dpToPx(12.0f), dpToPx(10.0f), dpToPx(12.0f), dpToPx(10.0f));
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.topMargin = dpToPx(12.0f);
        card.setLayoutParams(layoutParams2);
        WebView webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // In this class, url only decides whether JavaScript is on and AdWebViewClient with tag 2
        // is used. A null url gets a plain WebViewClient.
        if (this.url != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new AdWebViewClient(this, 2));
        } else {
            webView.setWebViewClient(new WebViewClient());
        }
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        // At density 2 and 1920 px high: min(1120, 1920 − 440 = 1480) = 1120. On an 800 px screen,
        // 800 − 440 = 360, which stays above the 320 px floor, so the height is 360.
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(dpToPx(160.0f), Math.min(dpToPx(560.0f), heightPixels - dpToPx(220.0f)))));
        // the app language's folder when it has this page, else English
        String basePath = "tutorials/" + getContext().getString(R.string.app_language) + "/" + this.appName + "/";
        try {
            // The open serves only as an existence probe, and the stream is closed at once. Any
            // exception switches to the English folder.
            getContext().getAssets().open(basePath + this.page).close();
        } catch (Exception e) {
            basePath = "tutorials/en/" + this.appName + "/";
        }
        String baseUrl = "file:///android_asset/" + basePath;
        String html;
        // This is a second open of the chosen path. If the English page is also missing, it throws
        // and html becomes empty.
        try {
            InputStream stream = getContext().getAssets().open(basePath + this.page);
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = stream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                html = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
            } catch (Throwable e) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                }
                // The stream is closed before the error is rethrown, and any close failure is
                // attached as suppressed.
                throw e;
            }
            stream.close();
        } catch (Exception e) {
            html = "";
        }
        webView.loadDataWithBaseURL(baseUrl, FormViewUtils.wrapInHtmlDocument(html), "text/html", "utf-8", null);
        card.addView(webView);
        layout.addView(card);
        Button button = new Button(context);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(40.0f));
        layoutParams3.topMargin = dpToPx(14.0f);
        button.setLayoutParams(layoutParams3);
        button.setMinHeight(0);
        button.setStateListAnimator(null);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        button.setTextColor(context.getColor(R.color.sc_on_brand));
        button.setBackgroundResource(R.drawable.songs_dialog_button_primary);
        button.setText(R.string.done);
        // Clicks on the done button go to ClickDispatcher with tag 2.
        button.setOnClickListener(new ClickDispatcher(this, 2));
        layout.addView(button);
        // Each call replaces the previous content with the freshly built tree.
        setContentView(layout);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // screen width less 12dp on each side, at most 440dp
            int width = Math.min(dpToPx(440.0f), getContext().getResources().getDisplayMetrics().widthPixels - dpToPx(24.0f));
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.show();
    }
}
