package app.ui2

import geometry.OffsetPacking
import kotlin.math.roundToInt
import unit.PixelOffset
import unit.ScreenDensity

// Offset of (left - origin, right - origin), rounded to whole pixels
class OffsetFunction(val left: Float, val origin: Float, val right: Float) : (ScreenDensity) -> PixelOffset {
    override operator fun invoke(density: ScreenDensity): PixelOffset {
        val l = (left - origin).roundToInt()
        val r = (right - origin).roundToInt()
        // Both values are relative to origin: left 10.6, right 2.2, origin 3 give 8 and -1.
        return PixelOffset(OffsetPacking.pack(l, r))
    }
}
