package app.capture

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

class StateSetter(
    private val kind: Int,
    private val state: MutableState<Any?>,
) : (Any?) -> Any {
    /**
     * p1 is cast by kind, so a wrong type throws. Kinds 2 and 3 return a PlaybackStopAction, and all
     * other kinds return Unit.
     */
    override fun invoke(p1: Any?): Any {
        when (kind) {
            0 -> state.value = p1 as String
            1 -> state.value = p1 as Int
            // disposable effect callbacks
            2 -> return PlaybackStopAction(0, state)
            3 -> return PlaybackStopAction(1, state)
            // Only the width is stored.
            4 -> state.value = (p1 as IntSize).width
            5 -> state.value = p1 as Boolean
            6 -> state.value = p1 as Float
            7 -> state.value = p1 as String
            else -> state.value = p1 as Int
        }
        return Unit
    }
}
