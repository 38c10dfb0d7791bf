package app.capture

import com.sc.scorecreator.ApplicationTabLayoutActivity

/**
 * Configuration of the PDF and photo import screens. validator is the ScreenHost of the screen,
 * which the page finishes when it is done.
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
        (validator as ScreenHost).activity.finish()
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
