package com.sc.scorecreator.render.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A horizontal flow (ViewGroup): children are placed one after another (mirrored in RTL
 * layouts) and wrap to a new row when the next child wouldn't fit.
 *
 * <p>Optionally pinned to a fixed {@link #setColumns column count}: every child gets the
 * same width (derived from the available width and {@link #setMaxColumnWidth}) and a new
 * row starts after every N children.
 *
 * Gap size is configurable via {@link #setGapDp(int)}.
 */
public class FlowLayout extends ViewGroup {
    /**
     * Zero or negative means free wrapping by width; a positive value turns on the fixed grid.
     */
    public int columns;
    /** Only applied in columns mode; caps each cell's width. 0 = no cap. */
    public int maxColumnWidth;
    public int gapPx;

    public FlowLayout(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Default gap is 6dp until setGapDp is called.
        gapPx = Math.round(6 * density);
    }

    /** Set the horizontal and vertical gap between children, in dp. */
    public void setGapDp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        gapPx = Math.round(dp * density);
        requestLayout();
    }

    /** Pin the layout to a fixed number of equal-width columns (0 = no fixed grid,
     * i.e. wrap purely by available width instead). */
    public void setColumns(int columns) {
        this.columns = columns;
        requestLayout();
    }

    /** Cap the width of each grid cell, in raw pixels. */
    public void setMaxColumnWidth(int maxColumnWidth) {
        this.maxColumnWidth = maxColumnWidth;
        requestLayout();
    }

    public final int computeColumnWidth(int availableWidth) {
        if (columns <= 0) {
            return 0;
        }
        // Gaps sit only between columns. For example, 300px wide with 3 columns and a 6px gap
        // gives (300 - 12) / 3 = 96px. Integer division drops any remainder, which is left unused
        // at the row end.
        int w = (availableWidth - (columns - 1) * gapPx) / columns;
        // The gaps alone can exceed the width, which would make this negative.
        w = Math.max(0, w);
        if (maxColumnWidth > 0) {
            w = Math.min(maxColumnWidth, w);
        }
        return w;
    }

    /** The width each grid cell gets for the current width — only meaningful in
     * columns mode. */
    public int getColumnWidth() {
        // Before the first layout getWidth() is 0, so this usually comes out as 0.
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        return computeColumnWidth(availableWidth);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // UNSPECIFIED means there is no width to wrap against, so only the column count starts a new row.
        boolean unconstrained = (widthMode == MeasureSpec.UNSPECIFIED);

        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int rowChildCount = 0;
        int totalHeight = 0;
        int maxRowWidth = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // With no width bound there is no column width to derive, so children keep their own
            // widths.
            if (columns > 0 && !unconstrained) {
                // Fixed grid: force the child to the shared column width so all cells line up.
                int colWidth = computeColumnWidth(maxWidth);
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(colWidth, MeasureSpec.EXACTLY);
                // Only the height comes from the child's layout params; the width is always the
                // exact column width.
                int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                        paddingTop + paddingBottom, child.getLayoutParams().height);
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // x already includes the gap after the previous child.
            boolean wraps;
            if (columns > 0) {
                // The x > 0 test means the first child of a row never wraps, even if it is wider
                // than maxWidth. Without it an oversized child would produce an empty row.
                wraps = x > 0 && (rowChildCount >= columns || (!unconstrained && x + childWidth > maxWidth));
            } else {
                wraps = !unconstrained && x > 0 && x + childWidth > maxWidth;
            }
            if (wraps) {
                x = 0;
                y += rowHeight + gapPx;
                rowHeight = 0;
                rowChildCount = 0;
            }

            x += childWidth + gapPx;
            rowHeight = Math.max(rowHeight, childHeight);
            rowChildCount++;
            // Drop the trailing gap so a row's width ends at its last child.
            maxRowWidth = Math.max(maxRowWidth, x - gapPx);
        }

        // No gap follows the last row. With no visible children the content height is 0.
        totalHeight = y + rowHeight;

        int measuredWidth;
        if (unconstrained) {
            // Reflow pass: report natural width of the widest row
            measuredWidth = maxRowWidth;
        } else {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        // AT_MOST shrinks to the widest row plus padding, but never past the offered size.
        if (widthMode == MeasureSpec.AT_MOST) {
            measuredWidth = Math.min(maxRowWidth + paddingLeft + paddingRight, measuredWidth);
        } else if (unconstrained) {
            measuredWidth = maxRowWidth + paddingLeft + paddingRight;
        }

        setMeasuredDimension(
                measuredWidth,
                resolveSize(totalHeight + paddingTop + paddingBottom, heightMeasureSpec));
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // The wrap rules below must stay the same as in onMeasure, or children would land outside
        // the height that was measured.
        int availableWidth = (r - l) - paddingLeft - paddingRight;

        int x = 0;
        int y = paddingTop;
        int rowHeight = 0;
        int rowChildCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            boolean wraps;
            if (columns > 0) {
                wraps = x > 0 && (rowChildCount >= columns || x + childWidth > availableWidth);
            } else {
                wraps = x > 0 && x + childWidth > availableWidth;
            }
            if (wraps) {
                x = 0;
                y += rowHeight + gapPx;
                rowHeight = 0;
                rowChildCount = 0;
            }

            // In RTL, x counts from the right padding edge. For example, width 200, paddingRight
            // 10, x 0 and childWidth 50 give left = 140.
            int left = (rtl ? (r - l) - paddingRight - x - childWidth : paddingLeft + x);
            int top = y;
            child.layout(left, top, left + childWidth, top + childHeight);

            x += childWidth + gapPx;
            rowHeight = Math.max(rowHeight, childHeight);
            rowChildCount++;
        }
    }
}
