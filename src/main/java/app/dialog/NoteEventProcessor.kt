/*
 * Turns raw pointer changes into key numbers, one pointer at a time, in an endless loop. On a
 * press, computeLane maps the position to a key. The key is then either committed at once or
 * staged as a PendingNote with a delayed commit job. Moves update the staged position. A release
 * commits a still-staged note unless muted, then frees the pointer's key and reports it to
 * onRelease. When no pointer holds a key, it schedules onIdle in the jobs[0] slot. pendingNotes,
 * fretMap and jobs are shared with NoteTrackingStarter and PendingNoteCommit.
 */
package app.dialog

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.model.ChordSymbol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NoteEventProcessor(
    private val stringCount: Int,
    private val delayed: Boolean,
    private val pendingNotes: HashMap<PointerId, PendingNote>,
    private val scope: CoroutineScope,
    private val isMuted: () -> Boolean,
    private val jobs: Array<Job?>,
    private val fretMap: SnapshotStateMap<PointerId, Int>,
    private val onCommit: (Int) -> Unit,
    private val maxDelta: Float,
    private val onRelease: (Int) -> Unit,
    private val onIdle: () -> Unit,
) {

    /**
     * A member extension on the pointer scope, so size and toPx refer to the touched area. The
     * loop only ends when its coroutine is cancelled.
     */
    suspend fun AwaitPointerEventScope.run() {
        while (true) {
            for (event in awaitPointerEvent(PointerEventPass.Main).changes) {
                val noteId = event.id
                val touch = event.position
                if (event.pressed && !event.previousPressed) {
                    // The bottom 2dp of the area are not counted as keys.
                    val lane = computeLane(size, touch, 2.dp.toPx())
                    // A press outside gets no entry anywhere, so its later release does nothing.
                    if (lane >= 0) {
                        if (!delayed) {
                            NoteTrackingStarter.NoteTrackingStarter_commitNote(jobs, fretMap, onCommit, noteId, lane)
                        } else {
                            val pending = PendingNote(lane, touch)
                            pendingNotes[noteId] = pending
                            pending.job = scope.launch {
                                PendingNoteCommit(
                                    pending, pendingNotes, noteId, maxDelta, lane, jobs, fretMap, onCommit,
                                ).run()
                            }
                        }
                    }
                } else if (event.pressed) {
                    // Only delayed presses have an entry; the position stored here is what
                    // PendingNoteCommit measures after its wait.
                    pendingNotes[noteId]?.position = touch
                } else {
                    // A note still staged at release (a tap shorter than the wait, or one that
                    // moved too far) has its timer cancelled and is committed now; the lines below
                    // then free it at once.
                    val pending = pendingNotes.remove(noteId)
                    if (pending != null) {
                        pending.job?.cancel()
                        if (!isMuted()) {
                            NoteTrackingStarter.NoteTrackingStarter_commitNote(jobs, fretMap, onCommit, noteId, pending.lane)
                        }
                    }
                    val releasedFret = fretMap.remove(noteId)
                    if (releasedFret != null) {
                        onRelease(releasedFret)
                        // jobs[0] is one shared slot: commitNote cancels it, so a new press
                        // cancels an idle call that has not yet run.
                        if (fretMap.isEmpty()) {
                            jobs[0]?.cancel()
                            jobs[0] = scope.launch { DelayedAction(onIdle, 0).run() }
                        }
                    }
                }
            }
        }
    }

    // 幅を stringCount 等分して列を求め、上部では列の境目付近のタッチを間の鍵（+1）に割り当てる。
    // 範囲外なら -1。
    private fun computeLane(size: IntSize, touch: Offset, bottomInset: Float): Int {
        val width = size.width.toFloat()
        val height = size.height.toFloat() - bottomInset
        val inside = width > 0f &&
            !(touch.x < 0f || touch.x >= width) &&
            !(touch.y < 0f || touch.y > height)
        if (!inside) {
            return -1
        }
        // Column width. Example: width 700 with 7 columns gives 100px, so touch.x 170 is column 1.
        val yLine = width / stringCount
        val column = (touch.x / yLine).toInt().coerceIn(0, stringCount - 1)
        // Only the top 48% can hit the keys between columns.
        if (touch.y <= height * 0.48f) {
            // Example with 100px columns: tolerance 36, so x 70 in a column gives raw = column, x
            // 30 gives column - 1, and x 50 gives -1.
            val tolerance = 0.72f * yLine / 2f
            val x = touch.x - column * yLine
            val raw = when {
                x >= yLine - tolerance -> column
                x <= tolerance -> column - 1
                else -> -1
            }
            // Gaps outside the first and last columns, and raw -1, fall back to the column's own
            // key.
            if (raw in 0..<(stringCount - 1)) {
                val degree = raw % 7
                var offset = -1
                // offset only serves as a found flag: raw counts only when its degree is among the
                // first five BLACK_KEY_DEGREES.
                for (i in 0 until 5) {
                    if (degree == LegendUi.BLACK_KEY_DEGREES[i]) {
                        offset = i
                        break
                    }
                }
                if (offset >= 0) {
                    // Example: raw 9 gives 1*12 + STEP_SEMITONES[2] + 1, but only if degree 2 is
                    // among the BLACK_KEY_DEGREES.
                    return raw / 7 * 12 + ChordSymbol.STEP_SEMITONES[degree] + 1
                }
                // Octave times 12 plus the step within the octave. Example: column 8 gives 12 +
                // STEP_SEMITONES[1].
                return column / 7 * 12 + ChordSymbol.STEP_SEMITONES[column % 7]
            }
            return column / 7 * 12 + ChordSymbol.STEP_SEMITONES[column % 7]
        }
        return column / 7 * 12 + ChordSymbol.STEP_SEMITONES[column % 7]
    }
}
