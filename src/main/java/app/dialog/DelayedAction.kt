/*
 * Waits 100 ms in the calling coroutine, then invokes the stored action once.
 */
package app.dialog

import kotlinx.coroutines.delay

class DelayedAction(private val action: () -> Unit, private val kind: Int) {
    suspend fun run() {
        delay(100L)
        action.invoke()
    }
}
