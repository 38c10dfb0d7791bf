/*
 * A ReplacementSpan that draws nothing. getSize records the paint's font metrics, marks the span
 * laid out, and stores a width and a height, both computed as 0. It then copies the metrics into
 * fmi so the line keeps the paint's height, lifting the ascent when the span is taller. getHeight
 * throws until getSize has run.
 */
package app.span

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class PlaceholderSpan : ReplacementSpan() {
    /**
     * Set on each getSize; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fontMetrics: Paint.FontMetricsInt
        private set
    private var width = 0
    private var height = 0
    private var mLaidOut = false

    internal val isLaidOut
        get() = mLaidOut

    fun getHeight(): Int {
        check(isLaidOut) { "PlaceholderSpan is not laid out yet." }
        return height
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fmi: Paint.FontMetricsInt?): Int {
        // Set first so the getHeight calls further down pass their check.
        mLaidOut = true
        paint.textSize
        fontMetrics = paint.fontMetricsInt
        // Throws IllegalArgumentException when descent is not below ascent.
        require(fontMetrics.descent > fontMetrics.ascent) { "Invalid fontMetrics: line height can not be negative." }
        width = ceil(0F.toDouble()).toInt()
        height = ceil(0F.toDouble()).toInt()
        if (fmi != null) {
            fmi.ascent = fontMetrics.ascent
            fmi.descent = fontMetrics.descent
            fmi.leading = fontMetrics.leading
            // Ascent is negative above the baseline, so this raises the line top to at least the
            // span's height.
            if (fmi.ascent > -getHeight()) {
                fmi.ascent = -getHeight()
            }
            // Widens top and bottom so they still enclose the adjusted ascent and descent.
            fmi.top = min(fontMetrics.top, fmi.ascent)
            fmi.bottom = max(fontMetrics.bottom, fmi.descent)
        }
        check(isLaidOut) { "PlaceholderSpan is not laid out yet." }
        return width
    }
}
