package app.score;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sc.scorecreator.R;

import java.io.File;
import java.util.ArrayList;

import app.ui4.ClickHandler;
import app.ui4.TouchHandler;

/**
 * Tap tempo for an audio clip: the clip can be played while the user taps the pad in time; the
 * tempo of the taps is shown and OK gives it to the clip (through the track panel).
 */
public final class TapTempoDialog {
    public final ViewGroup parentGroup;
    public final Context host;
    public final float density;
    public final View panel;
    public final View dialogView;
    public final View tapPad;
    public final TextView bpmView;
    public final Button playButton;
    public final Button okButton;
    public final ArrayList tapTimes = new ArrayList();
    /** The tapped tempo in beats per minute, 0 until enough taps came in. */
    public double lastTapMillis;
    public volatile boolean running;
    public volatile Thread tapThread;
    /** The clip's audio file, and the clip's first frame and frame count in it. */
    public final File outputFile;
    public final long startTime;
    public final long endTime;

    public TapTempoDialog(ViewGroup parent, File audioFile, long startFrame, long frameCount, TrackListView panel) {
        this.parentGroup = parent;
        this.outputFile = audioFile;
        this.startTime = startFrame;
        this.endTime = frameCount;
        Context context = host = parent.getContext();
        float density = this.density = context.getResources().getDisplayMetrics().density;
        FrameLayout cover = new FrameLayout(context);
        cover.setBackgroundColor(Color.argb(96, 0, 0, 0));
        cover.setClickable(true);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        this.panel = card;
        int pad = Math.round(16 * density);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(12 * density);
        card.setBackground(background);
        TextView help = new TextView(context);
        help.setText(R.string.tap_tempo_help);
        card.addView(help);
        bpmView = new TextView(context);
        bpmView.setText("\u2013");
        bpmView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        bpmView.setGravity(Gravity.CENTER);
        card.addView(bpmView, new LinearLayout.LayoutParams(-1, -2));
        TextView tap = new TextView(context);
        tap.setText(R.string.audio_clip_tempo_tap);
        tap.setGravity(Gravity.CENTER);
        tap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        GradientDrawable padBackground = new GradientDrawable();
        padBackground.setColor(context.getColor(R.color.sc_brand));
        padBackground.setCornerRadius(12 * density);
        tap.setBackground(padBackground);
        tap.setTextColor(Color.WHITE);
        tap.setOnTouchListener(new TouchHandler(this, 2));
        tapPad = tap;
        card.addView(tap, new LinearLayout.LayoutParams(-1, Math.round(120 * density)));
        playButton = new Button(context);
        playButton.setAllCaps(false);
        playButton.setOnClickListener(new TapTempoClickListener(this, 0));
        card.addView(playButton);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setAllCaps(false);
        cancel.setText(R.string.question_cancel);
        cancel.setOnClickListener(new TapTempoClickListener(this, 1));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        okButton = new Button(context);
        okButton.setAllCaps(false);
        okButton.setText(R.string.question_ok);
        okButton.setOnClickListener(new ClickHandler(17, this, panel));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(buttons);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                Math.min(Math.round(360 * density), context.getResources().getDisplayMetrics().widthPixels - pad * 2), -2, Gravity.CENTER);
        cover.addView(card, cardParams);
        dialogView = cover;
        parent.addView(cover, new ViewGroup.LayoutParams(-1, -1));
        updatePlayLabel();
        setOkEnabled(false);
    }

    /** The play button offers to stop while the clip plays, else to listen. */
    public void updatePlayLabel() {
        playButton.setText(running ? R.string.tap_tempo_stop : R.string.takes_listen);
    }

    public void setOkEnabled(boolean enabled) {
        okButton.setEnabled(enabled);
        okButton.setAlpha(enabled ? 1.0f : 0.4f);
    }
}
