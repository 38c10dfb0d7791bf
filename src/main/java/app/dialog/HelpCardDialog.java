/*
 * Shows help HTML in a card inside a window that covers the screen. The constructor wires up the
 * views and listeners. The two static entry points either take the HTML directly or read it from
 * the tutorial assets, and both then show the dialog. adjustSize sizes the card from the screen
 * class, the density, the card's padded area and maxHeightDp. measureContent sends the page height
 * back through IntParseCallback type 0, which stores it in maxHeightDp and calls adjustSize again,
 * so the WebView grows to fit its content up to the room left on screen.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ui3.LayoutChangeListener;
import app.ui3.AppSettings;
import app.view.FormViewUtils;
import app.web.AdWebViewClient;

import com.sc.scorecreator.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// A full-screen transparent dialog with a titled help card; the card's WebView
// is sized to the page height, which the page reports via evaluateJavascript.
public final class HelpCardDialog extends Dialog {

    /**
     * Read by adjustSize as the cap on the WebView height in dp. Until a measurement arrives the
     * default of 240 is used, and a failed parse leaves the previous value in place.
     */
    public int maxHeightDp = 240; // page height in dp once measured

    public final View cardView;
    public final View dialogView;
    public final WebView webView;

    public HelpCardDialog(Context context, String title) {
        super(context);
        // This must run before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_help_card);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            // The window fills the screen, so adjustSize works from the card's own size minus its
            // inset padding rather than from the dialog's wrap size.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        cardView = findViewById(R.id.loHelpCard);
        dialogView = findViewById(R.id.loHelpCardDialog);
        webView = (WebView) findViewById(R.id.wvHelpCard);
        ((TextView) findViewById(R.id.tvHelpCardTitle)).setText(title);
        // Clicks on the close button go to ClickDispatcher with tag 1.
        findViewById(R.id.btnCloseHelpCard)
                .setOnClickListener(new ClickDispatcher(this, 1));
        // The card keeps clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(cardView, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returning the insets unchanged passes them on instead of consuming them.
            return insets;
        });
        webView.setBackgroundColor(0);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AdWebViewClient(this, 1));
        cardView.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
    }

    public static void showHelpCard(Context context, String html, String baseUrl,
                             String title, int emojiResId) {
        // A new dialog is built on each call, and none is kept or reused.
        HelpCardDialog dialog = new HelpCardDialog(context, title);
        // An id of 0 keeps whatever icon the layout already declares.
        if (emojiResId != 0)
            ((ImageView) dialog.findViewById(R.id.ivHelpCardIcon))
                    .setImageResource(emojiResId);
        dialog.webView.loadDataWithBaseURL(baseUrl,
                FormViewUtils.wrapInHtmlDocument(html), "text/html", "utf-8", null);
        dialog.show();
    }

    // Shows a tutorial page from the assets; the base URL points at its folder,
    // so linked pages and images resolve relative to it.
    public static void showTutorial(Context context, String appName, String page, String title) {
        String folder = AppSettings.getTutorialLanguage(context, appName, page);
        String base = "tutorials/" + folder + "/" + appName + "/";
        String html;
        try {
            // The page is read whole into memory. read returns -1 at the end of the stream, which
            // ends the loop.
            InputStream is = context.getAssets().open(base + page);
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int len;
                while ((len = is.read(buf)) > 0) bos.write(buf, 0, len);
                html = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            // Any failure to open or read the asset gives an empty page, and the card is still
            // shown.
            html = "";
        }
        // Passing icon 0 keeps the layout's icon.
        showHelpCard(context, html, "file:///android_asset/" + base, title, 0);
    }

    /**
     * Example at density 2 on a phone (smallest width under 600dp), with a padded area of 1080 by
     * 1920 px: margin 32, cap 880, width min(880, 1016) = 880. The height is min(240·2 = 480, 1920
     * − 64 − 172 = 1684) = 480, which is above the 160 px floor, so 480.
     */
    public void adjustSize() {
        int availW = cardView.getWidth()
                - cardView.getPaddingLeft() - cardView.getPaddingRight();
        int availH = cardView.getHeight()
                - cardView.getPaddingTop() - cardView.getPaddingBottom();
        // The height is not checked here. A small or negative availH still yields at least the
        // 80dp floor.
        if (availW <= 0) return; // first layout pass has not run yet
        // wider margins and card on tablets (smallest width 600dp and up)
        float density = getContext().getResources().getDisplayMetrics().density;
        boolean wide = getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
        int margin = Math.round((wide ? 40 : 16) * density);
        int maxWidthPx = Math.round((wide ? 680 : 440) * density);
        int cardWidth = Math.min(maxWidthPx,
                availW - 2 * margin);
        int maxH = Math.round(Math.min(
                maxHeightDp * density,
                availH - 2 * margin - 86.0F * density));
        int minimumHeightPx = Math.round(density * 80.0F);
        int cardHeight = Math.max(minimumHeightPx, maxH);
        View dialog = dialogView;
        ViewGroup.LayoutParams lp = dialog.getLayoutParams();
        ViewGroup.LayoutParams wlp = webView.getLayoutParams();
        // Params are set only when a value differs, because setLayoutParams requests a new layout.
        if (lp.width != cardWidth || wlp.height != cardHeight) {
            lp.width = cardWidth;
            dialog.setLayoutParams(lp);
            wlp.height = cardHeight;
            webView.setLayoutParams(wlp);
        }
    }

    // Asks the page for its body height; the result arrives in IntParseCallback.
    public void measureContent() {
        // Type 0 sends the result to this dialog's branch of IntParseCallback.
        IntParseCallback callback = new IntParseCallback(this, 0);
        webView.evaluateJavascript(
                "Math.ceil(document.body.getBoundingClientRect().height)",
                callback);
    }
}
