/*
 * Turns raw pointer changes into key presses and releases on a keyboard whose columns run along y
 * and rows along x. A new touch inside the key area is mapped to a column * 100 + row lane and
 * parked in entries with a PendingNoteJob. Moves update its position, and the job presses after
 * 100 ms if the touch stayed within threshold. On lift, a still-pending note is pressed at once
 * unless suppressed, any held key is released through the cache, and once no keys are held a
 * DelayedAction schedules onCancel in keyHandles slot 0. The loop only ends when the pointer input
 * coroutine is cancelled.
 */
package app.dialog

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.HashMap

class PointerTracker(private val entries: HashMap<PointerId, PendingNote>,
                     private val scope: CoroutineScope,
                     private val isSuppressed: () -> Boolean,
                     private val minY: Float,
                     private val layout: PointerInputScope,
                     private val keyWidth: Float,
                     private val keyCount: Int,
                     private val topY: Float,
                     private val showsTrailingC: Boolean,
                     private val threshold: Float,
                     private val keyHandles: Array<Job?>,
                     private val cache: SnapshotStateMap<PointerId, Int>,
                     private val onPress: (Int, Int) -> Unit,
                     private val onRelease: (Int, Int) -> Unit,
                     private val onCancel: () -> Unit) {
    suspend fun AwaitPointerEventScope.run() {
        var event = awaitPointerEvent(PointerEventPass.Main)
        while (true) {
            for (touch in event.changes) {
                val id = touch.id
                val position = touch.position
                val key: Pair<Int, Int>? = when {
                    touch.pressed -> {
                        if (touch.previousPressed) {
                            // Moves only refresh the position PendingNoteJob compares with
                            // startPosition; a pointer already down never chooses a new key.
                            entries[id]?.position = position
                            null
                        } else {
                            // Lower edge of the key band; columns span y from minY up to height
                            // minus keyWidth.
                            val right = layout.size.height - keyWidth
                            when {
                                // Touches outside [minY, right) vertically or outside the view's
                                // width choose no key.
                                position.y < minY -> null
                                position.y >= right -> null
                                position.x < 0 -> null
                                position.x >= layout.size.width -> null
                                else -> {
                                    val nw = keyCount
                                    val ww = ((right - minY) / nw.toFloat())
                                    // With height 800, minY 8 and keyWidth 28, right is 772; with
                                    // keyCount 8 each column is 95.5 px, so y 300 gives 292 / 95.5
                                    // = 3, column 4.
                                    val col = 1 + (((position.y - minY) / ww).toInt()).coerceIn(
                                        0,
                                        nw - 1
                                    )
                                    val rn = 22
                                    val rh = layout.size.width
                                        .toFloat() - topY
                                    val rw = rh / rn
                                    // x below topY is row 0, otherwise rows 1 to 22 in equal
                                    // strips; with width 968 and topY 88 each strip is 40 px, so x
                                    // 130 gives 1 + 42 / 40 = row 2.
                                    val row = if (position.x < topY) 0 else 1 + (((position.x - topY) / rw).toInt()).coerceIn(0, rn - 1)
                                    // When showsTrailingC is set, column 5 rows 1 to 5 act as dead
                                    // zones and choose no key.
                                    val isTrailingC = showsTrailingC && col == 5 && row in 1..5
                                    if (isTrailingC) null else Pair(col, row)
                                }
                            }
                        }
                    }
                    else -> {
                        // A pointer lifted before its PendingNoteJob fired has its timer
                        // cancelled, and its key is pressed now so a quick tap still registers.
                        val e = entries.remove(id)
                        if (e != null) {
                            e.job?.cancel()
                            if (!isSuppressed.invoke()) {
                                // pressKey puts the key into cache, so the release step below
                                // reports it straight away, making a quick tap a press followed by
                                // a release.
                                KeyboardLayoutJob.pressKey(keyHandles, cache, onPress, id.value, e.lane / 100, e.lane % 100)
                            }
                        }
                        // A held key's release is reported with its column and row
                        cache[id]?.let { onRelease(it / 100, it % 100) }
                        // After the last held key is released, run the cancel callback shortly afterwards
                        if (cache.remove(id) != null && cache.isEmpty()) {
                            // An earlier scheduled cancel is dropped before the new one starts.
                            keyHandles[0]?.cancel()
                            keyHandles[0] = scope.launch { DelayedAction(onCancel, 0).run() }
                        }
                        null
                    }
                }
                key?.let { (column, row) ->
                    val pending = PendingNote(column * 100 + row, position)
                    // A new touch down on a key replaces any entry for that id and starts its own
                    // 100 ms PendingNoteJob.
                    entries[id] = pending
                    pending.job = scope.launch { PendingNoteJob(pending, entries, id.value, threshold, keyHandles, cache, onPress).run() }
                }
            }
            // The next event is awaited only after every change in the current batch is handled.
            event = awaitPointerEvent(PointerEventPass.Main)
        }
    }
}
