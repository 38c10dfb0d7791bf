package app.ui2

import kotlin.math.roundToInt
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

// Offset of (left - origin, right - origin), rounded to whole pixels
class OffsetFunction(val left: Float, val origin: Float, val right: Float) : (Density) -> IntOffset {
    override operator fun invoke(density: Density): IntOffset {
        val l = (left - origin).roundToInt()
        val r = (right - origin).roundToInt()
        // Both values are relative to origin: left 10.6, right 2.2, origin 3 give 8 and -1.
        return IntOffset(l, r)
    }
}
