/*
 * Maps measures from firstMeasure to maxMeasure linearly onto the view's inner width. onDraw
 * paints a grey track across that range, then alternating bands for each section with the label
 * clipped to its band. A touch that goes down and comes up is turned back from x into a section
 * index through the same mapping. The index goes to the listener set with setListener.
 */
package layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The song's measures as a bar, cut into its sections: each section is a band from its start
 * measure to the next start (the last one to maxMeasure), labelled with its name and first
 * measure. Tapping a band reports the section's index.
 */
public final class SectionSliderView extends View {
    /** Hears taps on a section band. */
    public interface SectionListener {
        void onSectionTapped(int index);
    }

    /**
     * Start measures and labels are parallel lists read by index. Starts are expected in ascending
     * order, since bands end at the next start and sectionAt scans from the end.
     */
    public final ArrayList<Integer> sectionStarts = new ArrayList<>();
    public final ArrayList<String> sectionLabels = new ArrayList<>();
    public int maxMeasure;
    public int firstMeasure;
    public boolean zeroIndexed;
    public SectionListener listener;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public SectionSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(12 * density);
        textPaint.setColor(Color.WHITE);
        setMinimumHeight(Math.round(44 * density));
    }

    public void setListener(SectionListener listener) {
        this.listener = listener;
    }

    private float xOfMeasure(int measure) {
        // The span is at least 1, so equal first and max measures cannot divide by zero. Example:
        // firstMeasure 0, maxMeasure 32 and an inner width of 320 place measure 8 at x 80.
        int span = Math.max(1, maxMeasure - firstMeasure);
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * (float) (measure - firstMeasure) / span;
    }

    private int sectionAt(float x) {
        // Scanning from the last start returns the latest section beginning at or before x. Points
        // right of maxMeasure fall to the last section, and points left of the first start give
        // -1.
        for (int i = sectionStarts.size() - 1; i >= 0; i--) {
            if (x >= xOfMeasure(sectionStarts.get(i))) return i;
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        fillPaint.setColor(Color.rgb(220, 224, 228));
        canvas.drawRect(xOfMeasure(firstMeasure), top, xOfMeasure(maxMeasure), bottom, fillPaint);
        for (int i = 0; i < sectionStarts.size(); i++) {
            int start = sectionStarts.get(i);
            // The last band runs up to maxMeasure.
            int end = i + 1 < sectionStarts.size() ? sectionStarts.get(i + 1) : maxMeasure;
            float left = xOfMeasure(start);
            float right = xOfMeasure(end);
            fillPaint.setColor(i % 2 == 0 ? Color.rgb(0, 118, 105) : Color.rgb(0, 150, 136));
            canvas.drawRect(left, top, right, bottom, fillPaint);
            // A missing label becomes an empty string. The measure number is shown one-based
            // unless zeroIndexed is set.
            String label = (i < sectionLabels.size() ? sectionLabels.get(i) : "") + " " + (zeroIndexed ? start : start + 1);
            canvas.save();
            // Clipping stops a long label from running into the next band. The save and restore
            // pair undoes the clip before the next band is drawn.
            canvas.clipRect(left, top, right, bottom);
            canvas.drawText(label, left + 4 * density, (top + bottom) / 2 + 4 * density, textPaint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The section is reported on release. Returning true for ACTION_DOWN below is what keeps
        // the gesture's later events, including ACTION_UP, coming to this view.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int index = sectionAt(event.getX());
            if (index >= 0 && listener != null) listener.onSectionTapped(index);
            return true;
        }
        return event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
