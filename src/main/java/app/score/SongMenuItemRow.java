/*
 * Builds one loop library list row in code: a left icon, a middle column with a title over a
 * subtitle, and a right icon. Sizes are given in dp and converted through the library dialog's
 * dpToPx. The row stores this object as its tag, so code holding the row view can get the holder
 * back through getTag.
 */
package app.score;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sc.scorecreator.R;

public final class SongMenuItemRow {
    public final LinearLayout row;
    public final ImageView leftIcon;
    public final ImageView rightIcon;
    public final TextView titleView;
    public final TextView subtitleView;

    public SongMenuItemRow(LoopLibraryDialog libraryDialog) {
        Context context = libraryDialog.context;
        LinearLayout row = new LinearLayout(context);
        this.row = row;
        // 0 is LinearLayout.HORIZONTAL, and gravity 16 is Gravity.CENTER_VERTICAL.
        row.setOrientation(0);
        this.row.setGravity(16);
        row.setMinimumHeight(libraryDialog.dpToPx(54.0f));
        // AbsListView.LayoutParams is used because the row is placed in a list view; -1 is
        // MATCH_PARENT width, with a fixed height of 54 dp.
        row.setLayoutParams(new AbsListView.LayoutParams(-1, libraryDialog.dpToPx(54.0f)));
        ImageView imageView = new ImageView(context);
        this.leftIcon = imageView;
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setBackgroundResource(R.drawable.songs_menu_item_bg);
        imageView.setFocusable(false);
        // Both icons are fixed 40 dp squares, so the text column's size does not depend on the
        // icon images.
        row.addView(imageView, new LinearLayout.LayoutParams(libraryDialog.dpToPx(40.0f), libraryDialog.dpToPx(40.0f)));
        LinearLayout linearLayout = new LinearLayout(context);
        // 1 is LinearLayout.VERTICAL, stacking the title above the subtitle.
        linearLayout.setOrientation(1);
        TextView textView = new TextView(context);
        this.titleView = textView;
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text scales with the user's font size
        // setting.
        textView.setTextSize(2, 15.0f);
        textView.setTextColor(context.getColor(R.color.sc_text));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        linearLayout.addView(textView);
        TextView textView2 = new TextView(context);
        this.subtitleView = textView2;
        textView2.setTextSize(2, 12.0f);
        // An alpha of 153 out of 255 gives the subtitle about 60% opacity.
        textView2.setTextColor(Color.argb(153, 60, 60, 67));
        textView2.setSingleLine(true);
        textView2.setEllipsize(TextUtils.TruncateAt.END);
        linearLayout.addView(textView2);
        // Width 0 with weight 1 lets the text column take all the space left between the two
        // icons; -2 is WRAP_CONTENT height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams.setMarginStart(libraryDialog.dpToPx(8.0f));
        layoutParams.setMarginEnd(libraryDialog.dpToPx(6.0f));
        row.addView(linearLayout, layoutParams);
        ImageView imageView2 = new ImageView(context);
        this.rightIcon = imageView2;
        imageView2.setScaleType(ImageView.ScaleType.CENTER);
        imageView2.setBackgroundResource(R.drawable.songs_menu_item_bg);
        imageView2.setFocusable(false);
        row.addView(imageView2, new LinearLayout.LayoutParams(libraryDialog.dpToPx(40.0f), libraryDialog.dpToPx(40.0f)));
        row.setTag(this);
    }
}
