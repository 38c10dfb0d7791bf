/*
 * Draws a fretboard from the view's size: inlays, fret wires, the nut, strings with their names,
 * marked-note dots, then the capo label and the fret numbers. Each layer is painted in that order,
 * so later layers paint over earlier ones. The class is a (DrawScope) -> Unit, so an instance can
 * be passed wherever a draw lambda is expected. All geometry comes from size, a 44dp left margin
 * kept for labels and 22 equal fret cells. Marked notes arrive as Int values that pack the string
 * and the fret, and are decoded on each draw.
 */
package app.dialog

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.util.ListUtils
import kotlin.math.min

// フレットボード（インレイ、フレット、ナット、弦、弦名、押さえている位置、カポとフレット番号）を描く。
class FretboardDrawer(
    private val stringCount: Int,
    private val banjoShortFifth: Boolean,
    private val strNames: List<String>,
    private val textMeasurer: TextMeasurer,
    private val markedNotes: SnapshotStateMap<*, Int>,
    private val capo: Int,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val leftMargin = 44.dp.toPx()
            val stringPad = 14.dp.toPx()
            val lowerStringY = 4.dp.toPx()
            val upperStringY = size.height - stringPad
            val stringSpan = upperStringY - lowerStringY
            // One stringGap per string over the whole span; each string's y comes from
            // ListUtils.scaleLine with these same arguments, so the note dots below land exactly
            // on the strings.
            val stringGap = stringSpan / stringCount
            // The 22 cells share the width right of the margin. Example: width 484px with a 44px
            // margin gives 20px cells; fret 3's centre is 44 + 60 - 10 = 94px, halfway between its
            // wires.
            val fretWidth = (size.width - leftMargin) / 22
            val headCenterY = (lowerStringY + upperStringY) / 2f
            for (fret in FretboardPanel.Companion.fretMarkers) {
                val cx = leftMargin + fret * fretWidth - fretWidth / 2f
                // Sized from the smaller of gap and cell, so the inlay fits whichever is tighter.
                val inlayRadius = min(stringGap, fretWidth) * 0.22f
                // Fret 12 gets two dots at one and two thirds of the span; every other marker fret
                // gets one centred dot.
                if (fret == 12) {
                    drawCircle(TrackListComposables.colorOutline, inlayRadius, Offset(cx, lowerStringY + stringSpan / 3f))
                    drawCircle(TrackListComposables.colorOutline, inlayRadius, Offset(cx, lowerStringY + 2f * stringSpan / 3f))
                } else {
                    drawCircle(TrackListComposables.colorOutline, inlayRadius, Offset(cx, headCenterY))
                }
            }
            // Wires run from 1 to 22; position 0 is the nut, drawn next with a thicker stroke.
            for (f in 1..22) {
                val x = leftMargin + f * fretWidth
                drawLine(
                    TrackListComposables.colorSecondary,
                    Offset(x, lowerStringY),
                    Offset(x, upperStringY),
                    1.dp.toPx(),
                )
            }
            drawLine(
                TrackListComposables.colorTertiary,
                Offset(leftMargin, lowerStringY),
                Offset(leftMargin, upperStringY),
                3.5.dp.toPx(),
            )
            // String indexes are 1-based here, matching the decoded string numbers of marked
            // notes.
            for (s in 1..stringCount) {
                val y = ListUtils.scaleLine(s.toFloat(), 0.5f, stringGap, lowerStringY)
                val shortFifth = banjoShortFifth && s == 5
                // The short fifth starts at fret 5's wire; every other string starts at x = 0 and
                // runs under the name margin.
                val startX = if (shortFifth) 5 * fretWidth + leftMargin else 0f
                // Thickness grows with the index: s = 1 gives 0.94dp, s = 6 gives 1.64dp.
                val stringWidth = 0.8f + 0.14f * s.toFloat()
                drawLine(
                    TrackListComposables.colorSurface,
                    Offset(startX, y),
                    Offset(size.width, y),
                    stringWidth.dp.toPx(),
                )
                if (shortFifth) {
                    // Half-length of the bar that marks where the short fifth starts.
                    val tick = 0.45f * stringGap
                    drawLine(
                        TrackListComposables.colorTertiary,
                        Offset(startX, y - tick),
                        Offset(startX, y + tick),
                        3.dp.toPx(),
                    )
                }
                // getOrNull lets strNames be shorter than stringCount; a missing or empty name
                // just skips the label.
                val name = strNames.getOrNull(s - 1)
                if (!name.isNullOrEmpty()) {
                    val style = TextStyle(
                        color = TrackListComposables.colorDisabled,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    val label = textMeasurer.measure(name, style)
                    // Centres the label in the margin minus 6dp, and vertically on the string.
                    val labelOffset = Offset(
                        (leftMargin - 6.dp.toPx() - label.size.width) / 2f,
                        y - label.size.height / 2,
                    )
                    drawText(label, topLeft = labelOffset)
                }
            }
            // toSet draws a spot held by two keys only once. Example: 305 decodes to string 3,
            // fret 5.
            for (encoded in markedNotes.values.toSet()) {
                val packed = encoded.toInt()
                val string = packed / 100
                val fret = packed % 100
                val y = ListUtils.scaleLine(string.toFloat(), 0.5f, stringGap, lowerStringY)
                // Fret 0 is an open string, so its dot sits in the margin, left of the nut.
                val cx = if (fret == 0) {
                    leftMargin / 2f - 3.dp.toPx()
                } else {
                    leftMargin + fret * fretWidth - fretWidth / 2f
                }
                // At 0.38 of the tighter dimension, a dot is larger than an inlay (0.22) and
                // covers it.
                val dotRadius = min(stringGap, fretWidth) * 0.38f
                drawCircle(TrackListComposables.colorPrimary, dotRadius, Offset(cx, y))
            }
            // Despite its name this is a y value: the label row starts 1dp below the last string
            // line, inside the 14dp stringPad.
            val counterX = upperStringY + 1.dp.toPx()
            // The nut column shows "Capo n" when a capo is set, otherwise "0".
            val capoText = if (capo > 0) "Capo $capo" else "0"
            val counterLayout = textMeasurer.measure(
                text = capoText,
                style = TextStyle(
                    color = TrackListComposables.colorFretLabel,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            drawText(
                counterLayout,
                topLeft = Offset((leftMargin - 6.dp.toPx() - counterLayout.size.width) / 2f, counterX),
            )
            // Numbers use the same marker frets and cell centres as the inlays, so each sits under
            // its dot.
            for (fret in FretboardPanel.Companion.fretMarkers) {
                val numLayout = textMeasurer.measure(
                    text = fret.toString(),
                    style = TextStyle(
                        color = TrackListComposables.colorFretLabel,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
                val cx = leftMargin + fret * fretWidth - fretWidth / 2f
                drawText(numLayout, topLeft = Offset(cx - numLayout.size.width / 2, counterX))
            }
        }
    }
}
