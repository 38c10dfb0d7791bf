/*
 * Defers the press of a newly touched key by 100 ms so that a pointer that starts sliding is not
 * treated as a tap. PointerTracker launches one per touch down and keeps it as the PendingNote's
 * job, cancelling it if the pointer lifts first.
 */
package app.dialog

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerId
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import java.util.HashMap

class PendingNoteJob(private val pending: PendingNote,
                     private val pendingMap: HashMap<PointerId, PendingNote>,
                     private val noteId: Long,
                     private val threshold: Float,
                     private val keyHandles: Array<Job?>,
                     private val cache: SnapshotStateMap<PointerId, Int>,
                     private val onPress: (Int, Int) -> Unit) {
    suspend fun run() {
        delay(100L)
        // Press only if the pointer is still pending and stayed close to where it went down
        val distance = (pending.position - pending.startPosition).getDistance()
        if (pendingMap[PointerId(noteId)] === pending && distance <= threshold) {
            // Removing the entry first means a later lift of this pointer finds nothing and does
            // not press the key again.
            pendingMap.remove(PointerId(noteId))
            // Decodes the lane; 312 becomes column 3, row 12.
            KeyboardLayoutJob.pressKey(keyHandles, cache, onPress, noteId, pending.lane / 100, pending.lane % 100)
        }
    }
}
