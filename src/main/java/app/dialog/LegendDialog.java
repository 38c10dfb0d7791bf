/*
 * Builds the whole dialog in code inside show() instead of from a layout: a title, a scrollable
 * card with one text row per kit piece, the help button and the done button; then it sizes the
 * window and shows it. helpListener must be set before show(), because it is read only while the
 * buttons are built. The done button closes the dialog through ClickDispatcher code 2.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model.DrumMap;
import app.model.Staff;

import com.sc.scorecreator.R;

import java.util.ArrayList;

// Drum legend of a drum staff: every piece of the staff's kit (its tom count) with the staff
// position its notes are written on, a help button (helpListener) and a "done" button.
public final class LegendDialog extends Dialog {

    public final Staff staff;
    public View.OnClickListener helpListener;

    public LegendDialog(Context context, Staff staff) {
        super(context);
        this.staff = staff;
    }

    /**
     * Converts dp to whole pixels by rounding; at density 2.75, 16 dp gives 44 px.
     */
    public int dpToPx(float f) {
        return Math.round(f * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void show() {
        // 1 is Window.FEATURE_NO_TITLE; it must be requested before setContentView.
        requestWindowFeature(1);
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dpToPx(16.0f), dpToPx(16.0f), dpToPx(16.0f), dpToPx(16.0f));
        layout.setBackgroundResource(R.drawable.songs_dialog_bg);
        TextView title = new TextView(context);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text follows the user's font scale.
        title.setTextSize(2, 18.0f);
        title.setTextColor(context.getColor(R.color.sc_text));
        title.setTypeface(Typeface.create("sans-serif-medium", 0));
        title.setText(R.string.drum_legend);
        layout.addView(title);
        // The staff's tom count (1 to 5, else the full palette) picks the kit; the palette cache
        // is put back to its previous style afterwards.
        int style = this.staff.stringCount;
        int savedStyle = DrumMap.cachedStyle;
        DrumMap.buildCache(style);
        // Copied so the rows keep this kit's pieces even if the rebuild below changes the cached
        // list.
        ArrayList pieces = new ArrayList(DrumMap.cachedPieces);
        DrumMap.buildCache(savedStyle);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.form_card_bg);
        card.setPadding(dpToPx(12.0f), dpToPx(10.0f), dpToPx(12.0f), dpToPx(10.0f));
        for (Object o : pieces) {
            int piece = (Integer) o;
            // ids 100-102 are written as the snare (100, 101) and the ride (102)
            int written = piece >= 100 ? (piece == 102 ? 8 : 4) : piece;
            TextView row = new TextView(context);
            row.setTextSize(2, 15.0f);
            row.setTextColor(context.getColor(R.color.sc_text));
            // Ids from 100 are named as kit pieces; lower ids are toms, whose names also depend on
            // the kit style.
            row.setText((piece >= 100 ? DrumMap.getPieceName(context, piece) : DrumMap.getTomName(context, piece, style))
                    + ": " + DrumMap.staffSteps[written] + DrumMap.staffOctaves[written]);
            card.addView(row);
        }
        ScrollView scrollView = new ScrollView(context);
        // Width -1 (MATCH_PARENT), height 0 and weight 1 give the scroll view the space left by
        // the title and buttons, so a long kit scrolls instead of pushing the buttons off screen.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        scrollParams.topMargin = dpToPx(12.0f);
        scrollView.setLayoutParams(scrollParams);
        scrollView.addView(card);
        layout.addView(scrollView);
        Button help = new Button(context);
        help.setAllCaps(false);
        help.setText(R.string.drum_help);
        help.setOnClickListener(this.helpListener);
        layout.addView(help);
        Button done = new Button(context);
        done.setAllCaps(false);
        done.setTextColor(context.getColor(R.color.sc_on_brand));
        done.setBackgroundResource(R.drawable.songs_dialog_button_primary);
        done.setText(R.string.done);
        done.setOnClickListener(new ClickDispatcher(this, 2));
        layout.addView(done);
        setContentView(layout);
        if (getWindow() != null) {
            // A transparent window background lets the rounded corners of songs_dialog_bg show.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // At most 440 dp wide and 24 dp narrower than the screen, with height -2
            // (WRAP_CONTENT); at density 2 on a 720 px screen, min(880, 672) = 672 px.
            getWindow().setLayout(Math.min(dpToPx(440.0f), context.getResources().getDisplayMetrics().widthPixels - dpToPx(24.0f)), -2);
        }
        super.show();
    }
}
