/*
 * Adds no margin width and uses drawLeadingMargin only as a hook: it leaves the canvas translated
 * for whatever the layout draws afterwards.
 */
package app.span

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan
import app.text.LineFitter

/**
 * 省略記号付きの末尾行を、省略で生じた左右の余白の分だけずらして描く。
 */
internal class EllipsisIndentSpan : LeadingMarginSpan {

    override fun getLeadingMargin(first: Boolean): Int = 0

    override fun drawLeadingMargin(
        canvas: Canvas?,
        paint: Paint?,
        x: Int,
        dir: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence?,
        start: Int,
        end: Int,
        first: Boolean,
        layout: Layout?,
    ) {
        if (layout == null || paint == null) {
            return
        }
        val line = layout.getLineForOffset(start)
        // Only the last line, and only when it was actually ellipsized; every other line is left
        // untouched.
        if (line == layout.lineCount - 1 &&
            layout.getEllipsisCount(line) > 0
        ) {
            val padding =
                LineFitter.leftPadding(layout, line, paint) +
                    LineFitter.rightPadding(layout, line, paint)
            // With zero padding the canvas is not touched.
            if (padding == 0f) {
                return
            }
            canvas!!.translate(padding, 0f)
        }
    }
}
