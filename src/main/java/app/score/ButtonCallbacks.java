/*
 * Builds a horizontal, centered row with a rewind button and a play/pause button. Both are 40 dp
 * circles set 18 dp apart, and the row is at least 44 dp tall. Clicks go through
 * RunnableClickListener, with code 0 for rewind and code 1 for play. The owner supplies the
 * onRewind and onPlay callbacks through the setters. setPlaying swaps the play button's icon and
 * spoken description, and the constructor calls it once so the button starts in the stopped state.
 */
package app.score;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sc.scorecreator.R;

public final class ButtonCallbacks extends LinearLayout {
    public Runnable onPlay;
    public final ImageView playButton;
    public Runnable onRewind;

    public ButtonCallbacks(Context context) {
        super(context);
        // 0 means horizontal and 17 means centered.
        setOrientation(0);
        setGravity(17);
        // Density turns dp into pixels; at a density of 2.0 the minimum height is 88 px.
        float f = getResources().getDisplayMetrics().density;
        setMinimumHeight(Math.round(44.0f * f));
        int color = context.getColor(R.color.sc_quick_edit_key);
        int color2 = context.getColor(R.color.sc_brand_ink);
        ImageView transportButton = createTransportButton(R.drawable.ic_transport_rewind, color, color2, true);
        transportButton.setContentDescription(context.getString(R.string.section_first_measure));
        transportButton.setOnClickListener(new RunnableClickListener(this, 0));
        // The play button is filled with the brand color and has no outline, while the rewind
        // button is outlined.
        this.playButton = createTransportButton(R.drawable.ic_transport_play, context.getColor(R.color.sc_brand), context.getColor(R.color.sc_on_brand), false);
        this.playButton.setOnClickListener(new RunnableClickListener(this, 1));
        addView(transportButton, new LinearLayout.LayoutParams(Math.round(40.0f * f), Math.round(40.0f * f)));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.round(40.0f * f), Math.round(40.0f * f));
        // Only the play button gets a left margin, which puts 18 dp between the two buttons.
        layoutParams.leftMargin = Math.round(18.0f * f);
        addView(this.playButton, layoutParams);
        // Sets the starting icon and description.
        setPlaying(false);
    }

    /**
     * outlined adds an outline. The 11 dp padding inside a 40 dp button leaves an 18 dp icon.
     */
    public final ImageView createTransportButton(int icon, int fillColor, int tintColor, boolean outlined) {
        float f = getResources().getDisplayMetrics().density;
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(icon);
        imageView.setImageTintList(ColorStateList.valueOf(tintColor));
        int round = Math.round(11.0f * f);
        imageView.setPadding(round, round, round, round);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(fillColor);
        if (outlined) {
            // The stroke is at least 1 px, so densities whose rounded value is 0 still get a
            // visible line.
            gradientDrawable.setStroke(Math.max(1, Math.round(f)), getContext().getColor(R.color.sc_line));
        }
        imageView.setBackground(gradientDrawable);
        // Makes the view take clicks and keyboard focus even though ImageView does not by default.
        imageView.setClickable(true);
        imageView.setFocusable(true);
        return imageView;
    }

    public void setOnPlay(Runnable runnable) {
        this.onPlay = runnable;
    }

    public void setOnRewind(Runnable runnable) {
        this.onRewind = runnable;
    }

    /**
     * true shows the pause icon with the stop-playing description; false shows the play icon.
     */
    public void setPlaying(boolean playing) {
        this.playButton.setImageResource(playing ? R.drawable.ic_transport_pause : R.drawable.ic_transport_play);
        this.playButton.setContentDescription(getContext().getString(playing ? R.string.record_audio_stop_playing : R.string.record_audio_play));
    }
}
