package app.ui2

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import x.q1_2

class SuspendAction(val kind: Int) : suspend (r1.b0_2) -> Unit {
    /**
     * kind is never read. Every instance suspends through q1_2.d with DrawLambda(0), which does
     * nothing and returns Unit.
     */
    override suspend fun invoke(scope: r1.b0_2) {
        // both kinds pass a handler that ignores its argument
        suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
            q1_2.d(scope, null, DrawLambda(0), continuation, 7)
        }
    }
}
