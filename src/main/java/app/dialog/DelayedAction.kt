package app.dialog

import ic.e0_2

class DelayedAction(private val action: () -> Unit, private val kind: Int) {
    suspend fun run() {
        e0_2.g(100L)
        action.invoke()
    }
}
