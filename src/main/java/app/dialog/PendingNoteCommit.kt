/*
 * Runs as the coroutine launched for each delayed press. If the finger lifts first, the release
 * path cancels this job and commits instead.
 */
package app.dialog

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerId
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// 少し待ってもまだ同じ保留中のノートで、指の移動量が閾値以下なら確定する。
class PendingNoteCommit(
    private val note: PendingNote,
    private val pendingNotes: HashMap<PointerId, PendingNote>,
    private val noteId: PointerId,
    private val maxDelta: Float,
    private val fret: Int,
    private val jobs: Array<Job?>,
    private val fretMap: SnapshotStateMap<PointerId, Int>,
    private val onCommit: (Int) -> Unit,
) {

    suspend fun run() {
        delay(100L)
        val move = (note.position - note.startPosition).getDistance()
        // Identity, not key presence: if the entry was removed or replaced, this job must not
        // commit.
        val stillPending = pendingNotes[noteId] === note
        if (stillPending && move <= maxDelta) {
            // Removed first so a later release finds nothing to commit again.
            pendingNotes.remove(noteId)
            NoteTrackingStarter.NoteTrackingStarter_commitNote(jobs, fretMap, onCommit, noteId, fret)
        }
    }
}
