package app.dialog

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.rememberTextMeasurer
import kotlinx.coroutines.Job

/** Colors of the fretboard and the fretboard composable of FretboardPanel. */
object TrackListComposables {
    val colorPrimary = Color(0xFF00C8AA)
    val colorSecondary = Color(0xFF8A99A5)
    val colorTertiary = Color(0xFF182834)
    val colorSurface = Color(0xFF4A5860)
    val colorOutline = Color(0xFFD4DCE2)
    val colorFretLabel = Color(0xFF007669)
    /** Built from the same value as colorTertiary. */
    val colorDisabled = colorTertiary.copy(alpha = 0.6f)

    /**
     * Draws the fretboard (FretboardDrawer) and maps touches to a string (1 = top) and a fret (0 =
     * open, left of the nut): a press is handed to onPress once the finger stays put for 100 ms or
     * lets go, a quick tap is dropped while isTouchCancelled(), a pressed string and fret go to
     * onRelease when let go, and onAllReleased runs shortly
     * after the last held string is let go.
     */
    @Composable
    fun DrawTrackList(
        stringCount: Int,
        stringNames: List<String>,
        capo: Int,
        banjoShortFifth: Boolean,
        onPress: (Int, Int) -> Unit,
        onRelease: (Int, Int) -> Unit,
        onAllReleased: () -> Unit,
        isTouchCancelled: () -> Boolean,
    ) {
        val held = remember { mutableStateMapOf<PointerId, Int>() }
        val pending = remember { HashMap<PointerId, PendingNote>() }
        val scope = rememberCoroutineScope()
        val jobs = remember { arrayOfNulls<Job>(1) }
        val measurer = rememberTextMeasurer()
        Canvas(
            Modifier.fillMaxSize().pointerInput(stringCount, banjoShortFifth) {
                KeyboardLayoutJob(
                    pending, scope, isTouchCancelled, stringCount, banjoShortFifth, jobs, held,
                    onPress, onRelease, onAllReleased,
                ).run(this)
            },
            onDraw = FretboardDrawer(stringCount, banjoShortFifth, stringNames, measurer, held, capo),
        )
    }
}
