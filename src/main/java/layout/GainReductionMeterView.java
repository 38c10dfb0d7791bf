package layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.sc.scorecreator.R;

import java.util.Locale;

/**
 * Gain-reduction meter: a horizontal bar that fills as the gain is pulled
 * down, with the numeric "-X.X dB" beside it. Rise is instant, fall is
 * smoothed.
 */
public class GainReductionMeterView extends View {

    public final float density;
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float reduction; // positive dB, 0 = no reduction

    public GainReductionMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(context.getColor(R.color.sc_brand_wash));
        barPaint.setColor(context.getColor(R.color.sc_brand));
        textPaint.setColor(context.getColor(R.color.sc_text));
        textPaint.setTextSize(14f * density);
        textPaint.setTypeface(Typeface.DEFAULT);
        // Tabular figures keep every digit the same width, so the number does not jitter as it
        // changes.
        textPaint.setFontFeatureSettings("tnum");
        textPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /** @param reductionDb  positive dB reduction (0 = none). */
    public final void setReduction(float reductionDb) {
        // Rise instant, fall smoothed.
        float previous = reduction;
        // On a fall, the reading drops at most 15% per call: from 10 dB, an input of 0 gives 8.5,
        // then 7.225. A NaN input ends up failing the change test below, so the reading keeps its
        // value.
        if (!(reductionDb >= previous)) {
            reductionDb = Math.max(reductionDb, previous * 0.85f);
        }
        // Snapping tiny values to 0 ends the decay instead of approaching zero forever.
        // A fall step too small to pass the 0.01 dB change test also snaps to 0.
        if (reductionDb < 0.05f || (reductionDb < previous && previous * 0.15f <= 0.01f)) {
            reductionDb = 0f;
        }
        // Redraws only when the reading moves by more than 0.01 dB.
        if (Math.abs(reductionDb - reduction) > 0.01f) {
            reduction = reductionDb;
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float textWidth = 62 * density; // space reserved for the "-X.X dB" text on the right
        float track = Math.max(0f, width - textWidth);
        float barHeight = 8 * density;
        float top = (height - barHeight) / 2f;
        canvas.drawRoundRect(0, top, track, top + barHeight, 4 * density, 4 * density, trackPaint);
        float fill = track * Math.min(1f, reduction / 20f); // full bar = 20 dB of reduction
        // A bar narrower than half a dp is not drawn.
        if (fill > 0.5f * density) {
            canvas.drawRoundRect(0, top, fill, top + barHeight, 4 * density, 4 * density, barPaint);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Tiny values show "0.0 dB" rather than "-0.0 dB".
        float signed = reduction > 0.05f ? -reduction : 0f;
        // Locale.US keeps "." as the decimal mark, and the hyphen is swapped for a true minus
        // sign.
        String text = String.format(Locale.US, "%.1f dB", signed).replace('-', '\u2212');
        canvas.drawText(text, width, height / 2f - (fm.ascent + fm.descent) / 2f, textPaint);
    }
}
