package app.dialog

import f1.c_2
import ic.e0_2
import ic.e1_2
import r1.a0_2
import r1.b0_2
import r1.i_2
import r1.p_2
import x0.u_2
import java.util.HashMap

class PointerTracker(private val entries: HashMap<p_2, AdInitListener>,
                     private val scope: nc.c_2,
                     private val isSuppressed: () -> Boolean,
                     private val minY: Float,
                     private val layout: b0_2,
                     private val keyWidth: Float,
                     private val keyCount: Int,
                     private val topY: Float,
                     private val showsTrailingC: Boolean,
                     private val threshold: Float,
                     private val keyHandles: Array<e1_2?>,
                     private val cache: u_2<p_2, Int>,
                     private val onPress: (Int, Int) -> Unit,
                     private val onCancel: () -> Unit) {
    suspend fun run(input: a0_2) {
        var event = input.a(i_2.Main)
        while (true) {
            for (touch in event.a) {
                val id = touch.a
                val position = touch.c
                val key: Pair<Int, Int>? = when {
                    touch.d -> {
                        if (touch.h) {
                            entries[p_2(id)]?.position = position
                            null
                        } else {
                            val right = (layout.E and 0xFFFFFFFFL).toInt() - keyWidth
                            when {
                                c_2.e(position) < minY -> null
                                c_2.e(position) >= right -> null
                                c_2.d(position) < 0 -> null
                                c_2.d(position) >= (layout.E shr 32).toInt() -> null
                                else -> {
                                    val nw = keyCount
                                    val ww = ((right - minY) / nw.toFloat())
                                    val col = 1 + (((c_2.e(position) - minY) / ww).toInt()).coerceIn(
                                        0,
                                        nw - 1
                                    )
                                    val rn = 22
                                    val rh = (layout.E shr 32).toInt()
                                        .toFloat() - topY
                                    val rw = rh / rn
                                    val row = if (c_2.d(position) < topY) 0 else 1 + (((c_2.d(
                                        position
                                    ) - topY) / rw).toInt()).coerceIn(0, rn - 1)
                                    val isTrailingC = showsTrailingC && col == 5 && row in 1..5
                                    if (isTrailingC) null else Pair(col, row)
                                }
                            }
                        }
                    }
                    else -> {
                        val e = entries.remove(p_2(id))
                        if (e != null) {
                            e.job?.cancel(null)
                            if (!isSuppressed.invoke()) {
                                KeyboardLayoutJob.pressKey(keyHandles, cache, onPress, id, e.column, e.row)
                            }
                        }
                        // After the last held key is released, run the cancel callback shortly afterwards
                        if (cache.remove(p_2(id)) != null && cache.isEmpty()) {
                            keyHandles[0]?.cancel(null)
                            keyHandles[0] = e0_2.t(scope, null, { DelayedAction(onCancel, 0).run() }, 3)
                        }
                        null
                    }
                }
                key?.let { (column, row) ->
                    val pending = AdInitListener(column, position, row)
                    entries[p_2(id)] = pending
                    pending.job = e0_2.t(scope, null, { PendingNoteJob(pending, entries, id, threshold, keyHandles, cache, onPress).run() }, 3)
                }
            }
            event = input.a(i_2.Main)
        }
    }
}
