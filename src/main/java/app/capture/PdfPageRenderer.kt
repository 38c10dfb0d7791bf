package app.capture

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File

/**
 * An opened PDF: renders its pages as thumbnails or, for recognition, at 300 dpi. Rendering is
 * not thread safe, so callers lock on the renderer.
 */
class PdfPageRenderer(val file: File, val descriptor: ParcelFileDescriptor, val renderer: PdfRenderer) {
    /** The name the song gets unless the user types another. */
    var name: String = ""

    val pageCount: Int
        get() = renderer.pageCount

    fun renderPage(index: Int, fullSize: Boolean): Bitmap {
        renderer.openPage(index).use { page ->
            // Points are 1/72 in: 300 dpi for recognition, a 96 dp-wide thumbnail otherwise.
            val scale = if (fullSize) 300f / 72f else 288f / page.width
            val bitmap = Bitmap.createBitmap(
                maxOf(1, (page.width * scale).toInt()), maxOf(1, (page.height * scale).toInt()), Bitmap.Config.ARGB_8888
            )
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, android.graphics.Matrix().apply { setScale(scale, scale) }, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            return bitmap
        }
    }

    fun close() {
        runCatching { renderer.close() }
        runCatching { descriptor.close() }
        file.delete()
    }
}
