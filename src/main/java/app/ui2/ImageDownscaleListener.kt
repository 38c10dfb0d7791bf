package app.ui2

import android.graphics.ImageDecoder
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Decodes large images at no more than 26 million pixels, keeping the aspect ratio */
class ImageDownscaleListener : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        val w = info.size.width
        val h = info.size.height
        val pixelsNeeded: Long = 26000000L //max number of pixels to decode photo into
        // Multiplied as Long so large images cannot overflow Int.
        val pixelsAvailable: Long = w.toLong() * h
        if (pixelsAvailable > pixelsNeeded) { //photo has more pixels than we need? do downsample
            // Square root shrinks both sides by one factor: 8000x6000 (48M) gives about 0.736, so
            // 5888x4416, about 26M.
            val scale = sqrt(pixelsNeeded.toDouble() / pixelsAvailable)
            val wNew = (w * scale).roundToInt().coerceAtLeast(1)
            val hNew = (h * scale).roundToInt().coerceAtLeast(1)
            decoder.setTargetSize(wNew, hNew)
        } //else decode as is
    }
}
