package app.capture

import e1.g_2
import r1.b0_2
import x.q1_2

// Waits for taps on the pointer input scope and hands them to the tap action
internal suspend fun loadingPageSuspend(scope: b0_2, focus: g_2, variant: Int) {
    // Stays suspended until q1_2.d returns; focus and variant go to TapAction unchanged.
    q1_2.d(scope, null, TapAction(focus, variant))
}
