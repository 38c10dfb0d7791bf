/*
 * Turns a user-picked document into bitmaps. A PDF is copied into the cache, opened with a
 * renderer and rendered page by page, while a photo is decoded with ImageDecoder and its
 * resolution is logged. Failures are caught and give nulls instead of exceptions.
 */
package app.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File
import java.util.ArrayList

internal fun loadPdfDocument(context: Context, document: Uri): Pair<PdfPageRenderer?, ArrayList<Bitmap>?> {
    // PdfRenderer needs a seekable file, so the document is copied into the cache first
    val source = runCatching {
        // The fixed file name means each call overwrites the previous copy.
        val file = File(context.cacheDir, "pdf_import_source.pdf")
        // openInputStream may give null, which leaves source null and the result (null, null).
        context.contentResolver.openInputStream(document)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
            file
        }
    }.getOrNull()
    val renderer = source?.let { file ->
        var descriptor: ParcelFileDescriptor? = null
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            PdfPageRenderer(file, descriptor, PdfRenderer(descriptor))
        } catch (e: Exception) {
            // On failure the descriptor is closed and the copy deleted, so nothing is left open.
            runCatching { descriptor?.close() }
            file.delete()
            null
        }
    }
    val pages = renderer?.let { opened ->
        ArrayList<Bitmap>().apply {
            // Rendering locks the renderer, as recognitionSuspend does on the same object from
            // another thread.
            repeat(opened.pageCount) { page ->
                add(synchronized(opened) { opened.renderPage(page, false) })
            }
        }
    }
    return Pair(renderer, pages)
}

internal fun decodePhotoBitmap(context: Context, photo: Uri): Bitmap? {
    val source = ImageDecoder.createSource(context.contentResolver, photo)
    // A decode failure is logged and gives null, and a bitmap with zero width or height also makes
    // the function return null.
    return runCatching { ImageDecoder.decodeBitmap(source) { decoder, _, _ -> decoder.isMutableRequired = true } }.onFailure {
        Log.w("PhotoScan", "Photo could not be decoded", it)
    }.getOrNull()?.also { bitmap ->
        if (bitmap.width <= 0 || bitmap.height <= 0) return null
        val pixels = maxOf(bitmap.width, bitmap.height)
        // 11.69 in is the long edge of an A4 page
        val ppi = (pixels / 11.69f).toInt()
        val message = "${bitmap.width}x${bitmap.height}, about $ppi ppi across a page filling the frame"
        if (ppi < 300) Log.w("PhotoScan", "Photo below the 300 ppi target: $message")
        else Log.i("PhotoScan", "Photo at $message")
    }
}
