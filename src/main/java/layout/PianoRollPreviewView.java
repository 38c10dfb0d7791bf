/*
 * Wraps a PianoRollPreview in a horizontal scroller that makes it at least 72dp wide per bar.
 * onMeasure sets the roll's minimumWidth and requests relayout only when the width changes.
 * setPlayheadTick stores the tick on the roll, redraws it, and scrolls once the playhead leaves
 * the visible window.
 */
package layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import app.score.PianoRollPreview;

/**
 * A horizontal scroll frame for {@link PianoRollPreview}. It makes the roll at
 * least 72dp wide per bar and scrolls to keep the playhead visible.
 */
public class PianoRollPreviewView extends HorizontalScrollView {

    public final PianoRollPreview roll;
    public final float density;

    public PianoRollPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setHorizontalScrollBarEnabled(true);
        setOverScrollMode(OVER_SCROLL_NEVER);
        roll = new PianoRollPreview(this, context);
        addView(roll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Integer division. Example: 7680 total ticks at 1920 per bar gives 4 bars, so 288dp.
        int bars = Math.max(1, roll.totalTicks / roll.measureTicks);
        int width = Math.max(getMeasuredWidth(),
                Math.round(bars * 72f * density));
        // Relayout is requested only on change, so repeated measure passes don't trigger each
        // other.
        if (roll.minimumWidth != width) {
            roll.minimumWidth = width;
            roll.requestLayout();
        }
    }

    public void setPlayheadTick(double tick) {
        roll.playheadTick = tick;
        roll.invalidate();
        // A negative or NaN tick, or an empty roll, only redraws.
        if (!(tick >= 0) || roll.totalTicks <= 0) return;
        float margin = 6f * density;
        float usable = roll.getWidth() - margin * 2f;
        // Maps the tick linearly between 6dp margins on each side.
        float x = margin + (float) (tick * usable / roll.totalTicks);
        int viewport = getWidth();
        // Scrolls when the playhead is left of the window or within 20dp of its right edge. The
        // target puts it 20dp from the left, capped at the largest scroll.
        if (x < getScrollX() || x > getScrollX() + viewport - 20f * density) {
            int target = (int) Math.min(
                    Math.max(0f, x - 20f * density),
                    Math.max(0, roll.getWidth() - viewport));
            scrollTo(target, 0);
        }
    }
}
