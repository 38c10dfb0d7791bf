package app.dialog

import app.ui3.l0_2
import ic.e1_2
import nc.c_2
import r1.b0_2
import r1.p_2
import x0.u_2
import java.util.HashMap

class KeyboardLayoutJob(private val entries: HashMap<p_2, AdInitListener>,
                        private val scope: c_2,
                        private val isSuppressed: () -> Boolean,
                        private val keyCount: Int,
                        private val showsTrailingC: Boolean,
                        private val keyHandles: Array<e1_2?>,
                        private val cache: u_2<p_2, Int>,
                        private val onPress: (Int, Int) -> Unit,
                        private val onCancel: () -> Unit) {
    suspend fun run(input: b0_2) {
        val baseThreshold = l0_2.E(input).C.f()
        val minY = input.b() * 4
        val topY = input.b() * 44
        val keyWidth = input.b() * 14
        val threshold = baseThreshold / 3
        val pointerTracker = PointerTracker(
            entries, scope, isSuppressed, minY, input, keyWidth, keyCount,
            topY, showsTrailingC, threshold, keyHandles, cache, onPress, onCancel
        )
        input.E0 { pointerTracker.run(this) }
    }

    companion object {
        // Stores the pressed key as column * 100 + row and reports it
        @JvmStatic
        fun pressKey(
            keyHandles: Array<e1_2?>, cache: u_2<p_2, Int>, onPress: (Int, Int) -> Unit,
            noteId: Long, column: Int, row: Int
        ) {
            keyHandles[0]?.cancel(null)
            cache[p_2(noteId)] = column * 100 + row
            onPress.invoke(column, row)
        }
    }
}
