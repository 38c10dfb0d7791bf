/*
 * Connects a NoteEventProcessor to a PointerInputScope. It sets the movement limit for delayed
 * notes and passes step as the processor's stringCount. Jobs are launched in this.scope, the
 * class's coroutine scope, not in the run parameter of the same name. The companion's commitNote
 * is the commit path that both the processor and PendingNoteCommit call.
 */
package app.dialog

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class NoteTrackingStarter(
    private val step: Int,
    private val delayed: Boolean,
    private val pendingNotes: HashMap<PointerId, PendingNote>,
    private val scope: CoroutineScope,
    private val isMuted: () -> Boolean,
    private val jobs: Array<Job?>,
    private val fretMap: SnapshotStateMap<PointerId, Int>,
    private val onCommit: (Int) -> Unit,
    private val onRelease: (Int) -> Unit,
    private val onIdle: () -> Unit,
) {

    suspend fun run(scope: PointerInputScope) {
        // Example: a touchSlop of 24px allows 8px of movement.
        val limit = scope.viewConfiguration.touchSlop / 3
        val processor = NoteEventProcessor(
            step,
            delayed,
            pendingNotes,
            this.scope,
            isMuted,
            jobs,
            fretMap,
            onCommit,
            limit,
            onRelease,
            onIdle,
        )
        scope.awaitPointerEventScope {
            // with is needed because run is a member extension of the processor.
            with(processor) { run() }
        }
    }

    companion object {
        @JvmStatic
        fun NoteTrackingStarter_commitNote(
            jobs: Array<Job?>,
            fretMap: SnapshotStateMap<PointerId, Int>,
            onCommit: (Int) -> Unit,
            noteId: PointerId,
            fret: Int,
        ) {
            // A new commit cancels any pending idle call first. The key is then recorded under the
            // pointer, replacing its earlier key, before onCommit sees it.
            jobs[0]?.cancel()
            fretMap[noteId] = fret
            onCommit(fret)
        }
    }
}
