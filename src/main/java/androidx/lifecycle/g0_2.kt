/*
 * Counts started and resumed activities on owner through paired callbacks: the nested a increments
 * the counts after an activity starts or resumes, and the outer class decrements them when one
 * stops or pauses. Events go to owner.f.d only when a count moves between zero and one.
 */
package androidx.lifecycle

import android.app.Activity
import android.os.Bundle

/**
 * Activity callbacks that update the started and resumed activity counters of [h0].
 */
class g0_2(private val owner: h0) : h_2() {
    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Before each activity is created, it is passed to f0_2.a together with a new nested a for
        // the same owner.
        f0_2.a(activity, a(owner))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityPaused(activity: Activity) {
        owner.b--
        if (owner.b == 0) {
            // When the last resumed activity pauses, owner.p is posted to run 700 ms later rather
            // than at once. A resume inside that window removes it again, so a quick switch
            // between activities does not run it.
            owner.e!!.postDelayed(owner.p, 700L)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        owner.a--
        if (owner.a == 0 && owner.c) {
            // ON_STOP is sent only when no activity is started and c is set; d is then set so that
            // the next first start sends ON_START.
            owner.f.d(n_2.ON_STOP)
            owner.d = true
        }
    }

    class a(private val owner: h0) : h_2() {

        override fun onActivityPostResumed(activity: Activity) {
            owner.b++
            if (owner.b == 1) {
                if (owner.c) {
                    owner.f.d(n_2.ON_RESUME)
                    owner.c = false
                } else {
                    owner.e!!.removeCallbacks(owner.p)
                }
            }
        }

        override fun onActivityPostStarted(activity: Activity) {
            owner.a++
            if (owner.a == 1 && owner.d) {
                owner.f.d(n_2.ON_START)
                owner.d = false
            }
        }
    }
}
