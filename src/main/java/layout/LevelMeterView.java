package layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sc.scorecreator.R;

/** Narrow vertical bar showing a 0..1 level on a -60..0 dB scale, drawn in
 *  the brand colour, amber or red as it nears full scale. */
public class LevelMeterView extends View {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint barPaint =  new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint warnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint peakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LevelMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int line = context.getColor(R.color.sc_line);
        // Level low/mid = brand, warning = amber, peak = red.
        int brand = context.getColor(R.color.sc_brand);
        int amber = Color.rgb(239, 159, 39);
        int red = Color.rgb(226, 75, 74);
        trackPaint.setColor(line);
        barPaint.setColor(brand);
        warnPaint.setColor(amber);
        peakPaint.setColor(red);
        // Accessibility: a decorative meter, not a focusable control.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override public final void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // A corner radius of half the width gives fully rounded ends.
        float r = w / 2f;
        canvas.drawRoundRect(0f, 0f, w, h, r, r, trackPaint);
        // level is a linear amplitude converted to dB, and −60..0 dB maps to 0..1 of the height.
        // For example, 0.1 gives −20 dB, which fills two thirds. Zero or negative input draws
        // nothing.
        float level = this.level <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) (20 * Math.log10(this.level) - -60) / 60f));
        if (level <= 0) return;
        float y = h - level * h;
        Paint paint;
        if (this.level >= 0.999f) paint = peakPaint;     // ~0 dBFS
        else if (this.level >= 0.501f) paint = warnPaint; // ~-6 dB
        else paint = barPaint;
        canvas.drawRect(0, y, w, h, paint);
    }

    /**
     * Writing this field does not redraw; call invalidate() after setting it.
     */
    public float level = 0f;
}
