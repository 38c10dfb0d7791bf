/*
 * Derives touch geometry for the keyboard from the pointer input scope's density and touch slop.
 * It passes those values, with the shared pending-note map, job slots, held-key cache and
 * callbacks, into a PointerTracker that runs inside the pointer event scope. Its companion
 * pressKey is the shared routine through which PointerTracker and PendingNoteJob record and report
 * a press.
 */
package app.dialog

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.HashMap

class KeyboardLayoutJob(private val entries: HashMap<PointerId, PendingNote>,
                        private val scope: CoroutineScope,
                        private val isSuppressed: () -> Boolean,
                        private val keyCount: Int,
                        private val showsTrailingC: Boolean,
                        private val keyHandles: Array<Job?>,
                        private val cache: SnapshotStateMap<PointerId, Int>,
                        private val onPress: (Int, Int) -> Unit,
                        private val onRelease: (Int, Int) -> Unit,
                        private val onCancel: () -> Unit) {
    suspend fun run(input: PointerInputScope) {
        val baseThreshold = input.viewConfiguration.touchSlop
        // Sizes scale with density; at density 2, minY is 8 px, topY 88 px and keyWidth 28 px.
        val minY = input.density * 4
        val topY = input.density * 44
        val keyWidth = input.density * 14
        // A third of the touch slop; e.g. a 24 px slop gives 8 px, the furthest a pointer may
        // drift before PendingNoteJob will still press.
        val threshold = baseThreshold / 3
        val pointerTracker = PointerTracker(
            entries, scope, isSuppressed, minY, input, keyWidth, keyCount,
            topY, showsTrailingC, threshold, keyHandles, cache, onPress, onRelease, onCancel
        )
        input.awaitPointerEventScope { with(pointerTracker) { run() } }
    }

    companion object {
        // Stores the pressed key as column * 100 + row and reports it
        @JvmStatic
        fun pressKey(
            keyHandles: Array<Job?>, cache: SnapshotStateMap<PointerId, Int>, onPress: (Int, Int) -> Unit,
            noteId: Long, column: Int, row: Int
        ) {
            // Drops any delayed onCancel waiting in slot 0, so a new press is not followed by a
            // cancel from an earlier release.
            keyHandles[0]?.cancel()
            // Rows stay below 100, so the encoding is reversible; column 3, row 12 is stored as
            // 312.
            cache[PointerId(noteId)] = column * 100 + row
            onPress.invoke(column, row)
        }
    }
}
