/*
 * Renders the chosen page range on the IO dispatcher, hands the bitmaps to scanning, then finishes
 * the activity.
 */
package app.capture

import android.graphics.Bitmap

import com.sc.scorecreator.PdfSheetMusicRecognizerActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import app.compat.TypedWrapper
import app.score.SongsFragment

internal suspend fun recognitionSuspend(
    owner: PdfPageSelection,
    number: String,
    number2: Int,
    name: String,
    id: PdfPageRenderer,
    contract: IntRange,
) {
    val notes = withContext(Dispatchers.IO) {
        contract.map { page -> synchronized(id) { id.renderPage(page, true) } }
    }
    // With no SongsFragment instance, scanning is skipped but the activity still finishes.
    SongsFragment.instance?.startScanning(ArrayList<Bitmap>(notes), 1, number, name)
    ((owner.validator as TypedWrapper).value as PdfSheetMusicRecognizerActivity).finish()
}
