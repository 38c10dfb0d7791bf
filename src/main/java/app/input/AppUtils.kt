/*
 * Stateless helpers on a companion object: text measurement with a fresh Paint, word wrapping to a
 * pixel width, a windowed sine table, an argument null check, and a pair of HTML entity escape and
 * unescape functions. splitTextToWidth measures every candidate line through measureTextWidth, so
 * its cost grows with the number of words. escapeHtml in non-strict mode writes newlines as
 * "&#10;", which unescapeHtml turns back into newlines.
 */
package app.input

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

import kotlin.math.cos
import kotlin.math.sin

abstract class AppUtils {
    companion object {
        @JvmStatic
        fun measureTextBounds(text: String, typeface: Typeface?, textSize: Float): Rect {
            // A new Paint is made on each call, so no measuring state is shared between calls. The
            // bounds are the ink box of the glyphs as drawn, not the advance width.
            val paint = Paint()
            val bounds = Rect()
            paint.typeface = typeface
            paint.textSize = textSize
            paint.getTextBounds(text, 0, text.length, bounds)
            return bounds
        }

        @JvmStatic
        fun measureTextWidth(text: String, typeface: Typeface?, textSize: Float): Int {
            val paint = Paint()
            val bounds = Rect()
            paint.typeface = typeface
            paint.textSize = textSize
            paint.getTextBounds(text, 0, text.length, bounds)
            return bounds.width()
        }

        @JvmStatic
        fun checkParamNotNull(value: Any?, paramName: String) {
            if (value == null) {
                // The parameter name becomes the exception message.
                throw NullPointerException(paramName)
            }
        }

        @JvmStatic
        fun createSineTable(): FloatArray {
            // The table has 88 entries. The window divides by 87, so entries 0 and 87 are zero
            // because the window is zero at both ends.
            val sineSize = kotlin.math.round(88.2).toInt()
            val sineTable = FloatArray(sineSize)

            for (i in 0 until sineSize) {
                // Hann window
                val window = 0.5 - 0.5 * cos(2.0 * Math.PI * i / (sineSize - 1))
                val sine = sin(i * 12566.370614359172 / 44100.0)
                sineTable[i] = (window * sine).toFloat()
            }
            return sineTable
        }

        @JvmStatic
        fun splitTextToWidth(
            text: String,
            maxWidth: Float,
            typeface: Typeface?,
            textSize: Float
        ): ArrayList<String> {
            // Text that fits and has no newline comes back as a single line; empty text gives a
            // list holding one empty string.
            if (measureTextWidth(text, typeface, textSize) <= maxWidth && !text.contains("\n")) {
                val list = ArrayList<String>()
                list.add(text)
                return list
            }

            val result = ArrayList<String>()
            // Pattern.split drops trailing empty strings, so trailing newlines add no lines. An
            // empty paragraph in the middle splits into one empty word, which leaves currentLine
            // empty, so it adds no line either.
            val paragraphs = "\n".toPattern().split(text)
            for (paragraph in paragraphs) {
                // Consecutive spaces give empty words, so the doubled spaces survive inside the
                // joined lines.
                val words = " ".toPattern().split(paragraph)
                var currentLine = ""
                for (word in words) {
                    val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
                    if (measureTextWidth(testLine, typeface, textSize) <= maxWidth) {
                        currentLine = testLine
                    } else {
                        if (currentLine.isNotEmpty()) {
                            result.add(currentLine)
                            currentLine = word
                        } else {
                            // A word wider than maxWidth on its own is emitted as its own line,
                            // unbroken, and can overflow the width.
                            result.add(word)
                            currentLine = ""
                        }
                    }
                }
                if (currentLine.isNotEmpty()) {
                    result.add(currentLine)
                }
            }
            return result
        }

        @JvmStatic
        fun unescapeHtml(text: String?): String? {
            // A null text passes through as null. "&amp;" is decoded last so the "&" it gives
            // does not start another entity: "&amp;lt;" becomes "&lt;", not "<".
            return text
                ?.replace("&quot;", "\"")
                ?.replace("&#x27;", "'")
                ?.replace("&gt;", ">")
                ?.replace("&lt;", "<")
                ?.replace("&#10;", "\n")
                ?.replace("&amp;", "&")
        }

        @JvmStatic
        fun escapeHtml(str: String?, shouldStrictlySanitizeExternalRender: Boolean): String? {
            if (str == null) return null
            // "&" is replaced first so the entities added afterwards are not escaped again: "<"
            // becomes "&lt;", not "&amp;lt;".
            var escaped = str.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&#x27;")
                .replace(">", "&gt;")
                .replace("<", "&lt;")
                .replace("\u0000", "")

            // \p{C} also matches line breaks, so in strict mode a newline becomes a space instead
            // of "&#10;".
            if (shouldStrictlySanitizeExternalRender) {
                // [\p{C}] matches control, format, private-use, surrogate and unassigned
                // characters. Each one becomes a single space.
                escaped = escaped.replace(Regex("[\\p{C}]"), " ")
            } else {
                // "&#10;" is one of the entities unescapeHtml turns back into a newline.
                escaped = escaped.replace("\n", "&#10;")
            }
            return escaped
        }

    }
}
