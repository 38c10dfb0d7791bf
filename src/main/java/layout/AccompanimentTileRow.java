/*
 * Arranges tiles in a grid of equal-width cells. onMeasure gives every tile the same exact width
 * and sums the height of the tallest tile in each row. onLayout then places tiles left to right
 * using those measured sizes. Both passes take the column count from columnCount, so their rows
 * match.
 */
package layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its tiles out in rows of equal-width cells: all tiles in one row unless a column count is
 * set, in which case they wrap after that many.
 */
public final class AccompanimentTileRow extends ViewGroup {
    public int columns;
    private final int gap;

    public AccompanimentTileRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap is 6 dp turned into pixels. It is used both between columns and between rows.
        gap = Math.round(6 * context.getResources().getDisplayMetrics().density);
    }

    public void setColumns(int columns) {
        this.columns = columns;
        requestLayout();
    }

    private int columnCount() {
        // A column count of zero or less means one row holding every child. The floor of 1 keeps
        // the divisions by cols in onMeasure safe when there are no children.
        return Math.max(1, columns > 0 ? columns : getChildCount());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cols = columnCount();
        // Example: width 300, no padding, density 2 (gap 12) and 3 columns gives (300 - 24) / 3 =
        // 92 px per cell. The result is clamped so that narrow widths never yield a negative size.
        int cellWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight() - gap * (cols - 1)) / cols);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // A row closes after its last column or at the final child. A gap is added only
            // between rows, never after the last one.
            if (i % cols == cols - 1 || i == getChildCount() - 1) {
                height += rowHeight + (i == getChildCount() - 1 ? 0 : gap);
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cols = columnCount();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Uses the widths and heights set in onMeasure, so x advances by exactly the cell
            // width plus the gap.
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            if (i % cols == cols - 1) {
                x = getPaddingLeft();
                y += rowHeight + gap;
                rowHeight = 0;
            }
        }
    }
}
