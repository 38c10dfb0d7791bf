package app.capture

import android.app.Activity
import app.compat.TypedWrapper
import com.sc.scorecreator.ApplicationTabLayoutActivity
import ha.ClipTimeMapper

/**
 * Configuration of the PDF and photo import screens. validator holds the screen, which the page
 * finishes when it is done: a TypedWrapper (kind 22) around the PDF screen, a ClipTimeMapper
 * (kind 20) around the photo screen.
 */
class PdfPageSelection(
    @JvmField val pages: ArrayList<String>,
    @JvmField val notAllowedCharacters: List<String>,
    @JvmField val emptyNameMessage: String,
    @JvmField val invalidCharsMessageFormat: String,
    @JvmField val isEnabled: Boolean,
    @JvmField val isSelectable: Boolean,
    @JvmField val color: Int,
    @JvmField val validator: Any
) {
    /** Leaves the import screen. */
    fun close() {
        val host = validator
        ((if (host is TypedWrapper) host.value else (host as ClipTimeMapper).owner) as Activity).finish()
    }

    /** Leaves the import for the purchase tab of the home screen. */
    fun openUpgrade() {
        close()
        ApplicationTabLayoutActivity.instance?.selectTab(2)
    }

    /** Renders the chosen pages and hands them to the song list, which scans them. */
    suspend fun importPages(document: PdfPageRenderer, pages: IntRange, name: String, folder: String) {
        recognitionSuspend(this, name, 0, folder, document, pages)
    }
}
