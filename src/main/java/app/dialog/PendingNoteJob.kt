package app.dialog

import f1.c_2
import ic.e0_2
import ic.e1_2
import r1.p_2
import x0.u_2
import java.util.HashMap

class PendingNoteJob(private val pending: AdInitListener,
                     private val pendingMap: HashMap<p_2, AdInitListener>,
                     private val noteId: Long,
                     private val threshold: Float,
                     private val keyHandles: Array<e1_2?>,
                     private val cache: u_2<p_2, Int>,
                     private val onPress: (Int, Int) -> Unit) {
    suspend fun run() {
        e0_2.g(100L)
        // Press only if the pointer is still pending and stayed close to where it went down
        val distance = c_2.c(c_2.g(pending.position, pending.startPosition))
        if (pendingMap[p_2(noteId)] === pending && distance <= threshold) {
            pendingMap.remove(p_2(noteId))
            KeyboardLayoutJob.pressKey(keyHandles, cache, onPress, noteId, pending.column, pending.row)
        }
    }
}
