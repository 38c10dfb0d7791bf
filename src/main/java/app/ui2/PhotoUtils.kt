package app.ui2

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.ceil
import kotlin.math.max

object PhotoUtils {
    init {
        ceil(3506.9998f)
    }

    @JvmField
    val maxSize: Int = ceil(5050.0796f).toInt()

    //Creates a Uri for a new capture file inside the cache's photoscan folder
    @JvmStatic
    fun createCaptureUri(context: Context): Uri {
        val imageFolder = File(context.cacheDir, "photoscan")
        imageFolder.mkdirs() //make sure folder exists
        // nanoTime in the name gives each call a new file name.
        val file = File(imageFolder, "capture_" + System.nanoTime() + ".jpg")
        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "com.sc.scorecreator.email.file.provider", file)
        return uri
    }

    //Returns scaled bitmap with max width or height equal to given maxSize
    //photo is returned as-is if both dimensions are <= maxSize
    @JvmStatic
    fun scaleBitmap(bitmap: Bitmap, maxSize: Int): Bitmap {
        var result = bitmap
        val widthOld = bitmap.width
        val heightOld = bitmap.height
        val sizeOld = max(widthOld, heightOld)
        if (sizeOld > maxSize) { //need to scale down?
            val scale = maxSize.toFloat() / sizeOld //old to new coordinates conversion coefficient
            // Truncated, so 4000x3000 with maxSize 2000 gives 2000x1500; at least 1 keeps very
            // thin images valid.
            val widthNew = (widthOld * scale).toInt().coerceAtLeast(1) //new width
            val heightNew = (heightOld * scale).toInt().coerceAtLeast(1) //new height
            // Any throwable from scaling, out of memory included, leaves the original bitmap as
            // the result.
            val r = runCatching { Bitmap.createScaledBitmap(bitmap, widthNew, heightNew, true) }
            result = r.getOrElse { bitmap /*return original photo on failure*/ }
        }
        return result
    }
}
