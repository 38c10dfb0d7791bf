/*
 * Hosts a KeyboardView with octave up and down buttons to its left, and lays all three out by
 * hand. The visible range is lowestNote plus octaveCount octaves. updateKeys pushes both values to
 * the keyboard, rebuilds the white key names and dims an octave button when a shift would leave
 * the range. onLayout picks two or three octaves from the width and places the children at
 * density-scaled positions.
 */
package app.score;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sc.scorecreator.R;

import app.model.Note;
import app.ui4.NoteKeyListener;
import app.ui4.SongEditingRefresher;
import app.dialog.KeyboardView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Piano keyboard of two or three octaves, with two small buttons to shift it by an octave.
 */
public final class OctaveKeyboardView extends ViewGroup {

    public final KeyboardView keyboard;
    public final ImageView octaveDownButton;
    public final ImageView octaveUpButton;
    public final SongEditingRefresher listener;
    public final float density;

    public int lowestNote = 60; // MIDI number of the leftmost key
    // Two octaves normally, three for wider screens
    public int octaveCount = 2;
    /**
     * Zero until the first layout, which forces that layout to call updateKeys. onLayout only
     * compares it with 0.
     */
    public float lastWidth;

    public final HashMap keyCache = new HashMap();

    public OctaveKeyboardView(Context context, SongEditingRefresher listener) {
        super(context);
        this.listener = listener;
        this.density = getResources().getDisplayMetrics().density;
        setBackgroundColor(context.getColor(R.color.sc_keyboard));
        setClickable(true);

        keyboard = new KeyboardView(context, new NoteKeyListener(this, 1));
        keyboard.setShowsTrailingC(false);
        keyboard.setConfirmsPresses(false);
        addView(keyboard);

        octaveUpButton = addIconButton(R.drawable.ic_form_move_up, R.string.octave_up, new OctaveShiftListener(this, 0));
        octaveDownButton = addIconButton(R.drawable.ic_form_move_down, R.string.octave_down, new OctaveShiftListener(this, 1));

        // Must come after both buttons exist, because updateKeys sets their alpha.
        updateKeys();
    }

    // Measures the view to exactly the given size and places it at the rounded position.
    public static void layoutView(View view, float x, float y, float width, float height) {
        // Position and size are rounded to whole pixels, and negative sizes become 0 so the
        // EXACTLY specs stay valid.
        int left = Math.round(x);
        int top = Math.round(y);
        int w = Math.max(0, Math.round(width));
        int h = Math.max(0, Math.round(height));
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(left, top, left + w, top + h);
    }

    public final ImageView addIconButton(int icon, int description, View.OnClickListener listener) {
        ImageView button = new ImageView(getContext());
        button.setImageResource(icon);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setBackgroundResource(R.drawable.form_round_button_bg);
        button.setContentDescription(getContext().getString(description));
        button.setOnClickListener(listener);
        addView(button);
        return button;
    }

    public final void updateKeys() {
        keyboard.setOctaveCount(octaveCount);
        keyboard.setFirstOctaveIndex(lowestNote / 12 - 1);
        ArrayList whiteKeyNames = new ArrayList();
        int baseIndex = (lowestNote / 12) - 1;
        // Seven white keys per octave: key i takes letter i % 7 and the octave number of its
        // block. With lowestNote 60, 60 / 12 - 1 = 4, so keys 0 to 6 end in 4 and keys 7 to 13 end
        // in 5.
        for (int i = 0; i < octaveCount * 7; i++) {
            int octave = baseIndex + (i / 7);
            whiteKeyNames.add(Note.LETTER_NAMES[i % 7] + octave);
        }
        keyboard.setWhiteKeyNames(whiteKeyNames);

        // Dim the octave buttons once a shift would leave the playable range
        octaveDownButton.setAlpha(lowestNote - 12 < 24 ? 0.35f : 1);
        octaveUpButton.setAlpha(lowestNote + 12 + 12 * octaveCount > 108 ? 0.35f : 1);
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float width = right - left;
        float height = bottom - top;
        float d = density;
        int newOctaveCount = width >= 600 * d ? 3 : 2;
        if (newOctaveCount != octaveCount || lastWidth == 0) {
            if (newOctaveCount != octaveCount) {
                octaveCount = newOctaveCount;
                // A change of octave count discards any octave shift and restarts from 48 or 60.
                lowestNote = octaveCount == 3 ? 48 : 60;
            }
            lastWidth = width;
            updateKeys();
        }
        // The 28dp buttons sit 3dp from the left edge. The up one spans from 32dp to 4dp above the
        // vertical centre and the down one from 4dp to 32dp below it, leaving an 8dp gap.
        float buttonSize = 28 * d;
        float buttonMargin = 3 * d;
        layoutView(octaveUpButton, buttonMargin, Math.round(height / 2) - 32 * d, buttonSize, buttonSize);
        layoutView(octaveDownButton, buttonMargin, Math.round(height / 2) + 4 * d, buttonSize, buttonSize);

        // The keyboard starts at 34dp, right of the 3 + 28 + 3dp button column, and keeps 4dp on
        // the right and 2dp at the top and bottom.
        layoutView(keyboard, 34 * d, 2 * d, Math.max(0, width - 38 * d), Math.max(0, height - 4 * d));
    }

    // Takes the full size offered by the parent.
    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }
}
