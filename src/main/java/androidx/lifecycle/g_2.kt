/*
 * Adapts one of three observer kinds to the single callback c. The constructor used sets a, and b
 * and c hold what that constructor received. Kind 0 maps events to methods of an e_2 and then
 * forwards them to an optional second r_2. Kind 1 performs a start action once ON_START arrives,
 * and kind 2 dispatches through handler lists looked up by the observer's class at construction.
 */
package androidx.lifecycle

import startup.StartAction

/**
 * Forwards lifecycle events to one of three kinds of observer, selected by [a].
 */
class g_2 : r_2 {
    @JvmField val a: Int
    @JvmField val b: Any
    @JvmField val c: Any?

    constructor(defaultLifecycleObserver: e_2, lifecycleObserver: r_2?) {
        a = 0
        b = defaultLifecycleObserver
        c = lifecycleObserver
    }

    constructor (lifecycle: v_2, action: StartAction) {
        a = 1
        b = lifecycle
        c = action
    }

    constructor (observer: s_2) {
        a = 2
        b = observer
        val cache = d_2.c
        val observerClass = observer.javaClass
        // The cached entry for the observer's class is reused; on a miss, c takes the result of
        // cache.a(observerClass, null).
        val cached = cache.a[observerClass] as b_2?
        c = if (cached == null) cache.a(observerClass, null) else cached
    }

    override fun c(source: t_2, event: n_2) {
        when (a) {
            0 -> {
                val observer = b as e_2
                when (event) {
                    n_2.ON_CREATE -> {}
                    n_2.ON_START -> observer.e(source)
                    n_2.ON_RESUME -> observer.a(source)
                    n_2.ON_PAUSE -> {}
                    n_2.ON_STOP -> observer.d(source)
                    n_2.ON_DESTROY -> {}
                    // ON_ANY throws before the second observer is called, while ON_CREATE,
                    // ON_PAUSE and ON_DESTROY reach only the second observer.
                    n_2.ON_ANY -> throw IllegalArgumentException("ON_ANY must not been send by anybody")
                    else -> {}
                }
                (c as r_2?)?.c(source, event)
            }
            // Every other event is ignored. On ON_START, f(this) on the lifecycle runs before the
            // action is performed.
            1 -> if (event == n_2.ON_START) {
                (b as v_2).f(this)
                (c as StartAction).perform()
            }
            else -> {
                val handlers = (c as b_2).a
                // Handlers for the specific event run first, then those registered for ON_ANY,
                // each given source, event and the observer b; a missing entry passes null.
                val list = handlers[event] as List<Nothing>?
                b_2.a(list, source, event, b)
                b_2.a(handlers[n_2.ON_ANY] as List<Nothing>?, source, event, b)
            }
        }
    }
}
