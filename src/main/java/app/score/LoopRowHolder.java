package app.score;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sc.scorecreator.R;

/**
 * Views of one loop row in the loop library list: play button, title and subtitle, favourite
 * star. The row carries this holder as its tag, so LoopListAdapter can rebind a recycled row.
 */
public final class LoopRowHolder {
    public final LinearLayout row;
    public final ImageView playButton;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView starButton;

    public LoopRowHolder(LoopLibraryDialog dialog) {
        Context context = dialog.context;
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dialog.dpToPx(52));
        row.setPadding(dialog.dpToPx(4), dialog.dpToPx(4), dialog.dpToPx(4), dialog.dpToPx(4));
        playButton = new ImageView(context);
        playButton.setScaleType(ImageView.ScaleType.CENTER);
        row.addView(playButton, new LinearLayout.LayoutParams(dialog.dpToPx(40), dialog.dpToPx(40)));
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dialog.dpToPx(8), 0, dialog.dpToPx(8), 0);
        titleView = new TextView(context);
        titleView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(context.getColor(R.color.sc_text));
        titleView.setMaxLines(1);
        text.addView(titleView);
        subtitleView = new TextView(context);
        subtitleView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
        subtitleView.setTextColor(context.getColor(R.color.form_field_title));
        subtitleView.setMaxLines(2);
        text.addView(subtitleView);
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        starButton = new ImageView(context);
        starButton.setScaleType(ImageView.ScaleType.CENTER);
        row.addView(starButton, new LinearLayout.LayoutParams(dialog.dpToPx(40), dialog.dpToPx(40)));
        row.setTag(this);
    }
}
