package app.dialog

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.model.ChordSymbol
import kotlinx.coroutines.Job

/**
 * The on-screen piano keyboard of KeyboardView. Keys are numbered in semitones from the first C;
 * NoteEventProcessor maps touches to them.
 */
object LegendUi {
    /** Degrees (0 = C) of the white keys that have a black key to their right: C, D, F, G, A. */
    @JvmField
    val BLACK_KEY_DEGREES = intArrayOf(0, 1, 3, 4, 5)

    private val pressedColor = Color(0xFFFFC46B)

    /**
     * Draws octaveCount octaves of keys (plus a closing C when showsTrailingC), labelled with
     * whiteKeyNames or, without them, "C" and the octave (from firstOctaveIndex) on every C. With
     * confirmsPresses a press is reported only once the finger stays put for a moment or lets
     * go; while isTouchCancelled() a quick tap is dropped. onAllKeysUp runs shortly after the last
     * held key is released.
     */
    @Composable
    fun LegendPanel(
        firstOctaveIndex: Int,
        octaveCount: Int,
        showsTrailingC: Boolean,
        whiteKeyNames: List<String>?,
        confirmsPresses: Boolean,
        onKeyPressed: (Int) -> Unit,
        onKeyReleased: (Int) -> Unit,
        isTouchCancelled: () -> Boolean,
        onAllKeysUp: () -> Unit,
    ) {
        val whiteKeyCount = octaveCount * 7 + if (showsTrailingC) 1 else 0
        val pendingNotes = remember { HashMap<PointerId, PendingNote>() }
        val scope = rememberCoroutineScope()
        val jobs = remember { arrayOfNulls<Job>(1) }
        val heldKeys = remember { mutableStateMapOf<PointerId, Int>() }
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(whiteKeyCount, confirmsPresses) {
                    NoteTrackingStarter(
                        whiteKeyCount, confirmsPresses, pendingNotes, scope, isTouchCancelled, jobs,
                        heldKeys, onKeyPressed, onKeyReleased, onAllKeysUp,
                    ).run(this)
                },
        ) {
            val held = heldKeys.values.toSet()
            val keyWidth = size.width / whiteKeyCount
            val keyHeight = size.height - 2.dp.toPx()
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = Paint.Align.CENTER
                textSize = 11.sp.toPx()
                color = Color.DarkGray.toArgb()
            }
            for (i in 0 until whiteKeyCount) {
                val key = i / 7 * 12 + ChordSymbol.STEP_SEMITONES[i % 7]
                val topLeft = Offset(i * keyWidth, 0f)
                val keySize = Size(keyWidth, keyHeight)
                drawRect(if (key in held) pressedColor else Color.White, topLeft, keySize)
                drawRect(Color.Gray, topLeft, keySize, style = Stroke(1.dp.toPx()))
                val name = whiteKeyNames?.getOrNull(i)
                    ?: if (i % 7 == 0) "C" + (firstOctaveIndex + i / 7) else null
                if (name != null) {
                    drawContext.canvas.nativeCanvas.drawText(name, (i + 0.5f) * keyWidth, keyHeight - 6.dp.toPx(), textPaint)
                }
            }
            // Black keys are 72% of a white key wide, centred on the line between two white keys,
            // and cover the upper 48% of the height.
            val blackWidth = keyWidth * 0.72f
            for (i in 0 until whiteKeyCount - 1) {
                val degree = i % 7
                if (degree in BLACK_KEY_DEGREES) {
                    val key = i / 7 * 12 + ChordSymbol.STEP_SEMITONES[degree] + 1
                    drawRect(
                        if (key in held) pressedColor else Color.Black,
                        Offset((i + 1) * keyWidth - blackWidth / 2, 0f),
                        Size(blackWidth, keyHeight * 0.48f),
                    )
                }
            }
        }
    }
}
