/*
 * Shows a stereo pan value from -100 to 100 as a 270-degree arc with a pointer, and lets
 * horizontal drags step it. setPan clamps and redraws without notifying anyone. setPanFromUser,
 * used by drags and resetPan, notifies the listener only when the clamped value actually changed.
 * onTouchEvent first passes every event to a GestureDetector, then tracks movement itself,
 * carrying fractional steps between moves in dragRemainder.
 */
package layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.sc.scorecreator.R;

import app.score.IndexCallback;
import app.score.ViewGestureListener;

/**
 * Pan control: the arc shows the stereo position (-100..100). Horizontal
 * drags change it; changes made by the user are reported through
 * {@link IndexCallback}.
 */
public class PanKnobView extends View {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcRect = new RectF();
    public final float density = getResources().getDisplayMetrics().density;
    public final GestureDetector gestureDetector;

    /**
     * Kept within -100..100 by setPan; writing the field directly skips that clamp and the redraw.
     */
    public int pan;
    public IndexCallback listener;
    public float lastTouchX;
    /**
     * Fraction of a step left over from the last move, so slow drags still add up to whole steps.
     */
    public float dragRemainder;

    public PanKnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(3f * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(context.getColor(R.color.sc_line));

        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeWidth(3f * density);
        valuePaint.setStrokeCap(Paint.Cap.ROUND);
        valuePaint.setColor(context.getColor(R.color.sc_brand));

        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeWidth(2f * density);
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
        pointerPaint.setColor(context.getColor(R.color.sc_brand_ink));

        // Every touch reaches this detector before the view's own handling.
        gestureDetector = new GestureDetector(context, new ViewGestureListener(this, 3));
        setContentDescription(context.getString(R.string.mixer_pan));
    }

    /** Text for a pan value: "◂n" for left, "n▸" for right, "0" for centre. */
    public static String panLabel(int pan) {
        // Example: -30 gives "◂30", 45 gives "45▸".
        if (pan < 0) return "\u25c2" + (-pan);
        if (pan == 0) return "0";
        return pan + "\u25b8";
    }

    public void setListener(IndexCallback listener) {
        this.listener = listener;
    }

    public void setPan(int pan) {
        // Example: 150 is stored as 100.
        this.pan = Math.max(-100, Math.min(100, pan));
        // setStateDescription exists only from API 30, so older devices get range info alone.
        if (Build.VERSION.SDK_INT >= 30) {
            setStateDescription(panLabel(this.pan));
        }
        invalidate();
    }

    public int getPan() {
        return pan;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float padding = 3f * density;
        float radius = Math.min(getWidth(), getHeight()) / 2f - padding;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Canvas angles run clockwise from 3 o'clock, so the track starts at lower left, passes
        // straight up at 270°, and leaves its gap at the bottom.
        canvas.drawArc(arcRect, 135f, 270f, false, trackPaint);

        // Example: pan -50 gives 202.5°; pan 100 gives 405°, which points the same way as 45°.
        float angle = 270f + pan * 1.35f; // +/-100 maps to +/-135 degrees.
        if (pan != 0) {
            // The value arc always sweeps clockwise from the lower angle. Example: pan -50 starts
            // at 202.5° and sweeps 67.5° to the top.
            float sweepStart = Math.min(270f, angle);
            canvas.drawArc(arcRect, sweepStart, Math.abs(pan * 1.35f), false, valuePaint);
        }
        double radians = Math.toRadians(angle);
        // The pointer runs from 35% to 85% of the radius, leaving the centre and the arc clear.
        float inner = radius * 0.35f;
        float outer = radius * 0.85f;
        canvas.drawLine(
            centerX + (float) Math.cos(radians) * inner,
            centerY + (float) Math.sin(radians) * inner,
            centerX + (float) Math.cos(radians) * outer,
            centerY + (float) Math.sin(radians) * outer,
            pointerPaint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parents from stealing the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastTouchX = event.getX();
                dragRemainder = 0f;
                return true;
            case MotionEvent.ACTION_MOVE:
                // 1.6 steps per dp moved. Example: 1dp right with no remainder gives 1.6, so 1
                // step and 0.6 carried. The int cast truncates toward zero, so leftward drags
                // carry negative remainders.
                float dragging = (event.getX() - lastTouchX) / density * 1.6f + dragRemainder;
                lastTouchX = event.getX();
                int dragSteps = (int) dragging;
                dragRemainder = dragging - dragSteps;
                if (dragSteps != 0) {
                    setPanFromUser(pan + dragSteps);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Expose the pan as an integer range for accessibility services.
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
            AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, -100f, 100f, pan));
    }

    private void setPanFromUser(int requested) {
        int before = pan;
        setPan(requested);
        // Once the pan is pinned at ±100, further drags that way no longer call the listener.
        if (pan != before && listener != null) listener.onIndexSelected(pan);
    }

    /**
     * Centres the knob and notifies the listener unless the pan was already 0.
     */
    public static void resetPan(PanKnobView view) {
        view.setPanFromUser(0);
    }
}
