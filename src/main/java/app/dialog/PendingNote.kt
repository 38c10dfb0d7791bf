package app.dialog

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.Job

/**
 * A key press waiting to be confirmed (see PendingNoteCommit): the key it hit, where the finger
 * went down and where it is now, and the job that confirms it.
 */
class PendingNote(val lane: Int, val startPosition: Offset) {
    var position: Offset = startPosition
    var job: Job? = null
}
