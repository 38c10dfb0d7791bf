/*
 * Runs one of seven suspend bodies, chosen by caseIndex, as a hand-built state machine. create
 * makes a fresh copy for each run, invoke builds that copy and drives its first step, and
 * invokeSuspend is re-entered with label 1 after a suspension. Case 0 performs a DataStoreHolder
 * edit and keeps the holder's thread-local editGuard set for the whole update, so a nested edit
 * fails at once. The other cases hand their receiver and argument to a service call, a flow
 * collection or a cancellable wait. Cases 4 and 6 end only by suspending or throwing, and case 5
 * clears a View's composition-context tag on exit.
 */
package datastore

import android.view.View
import app.flow.n_2
import app.flow.o_2
import app.flow.r_2
import com.sc.scorecreator.R
import rb.i_2
import y1.u2
import zb.e_2

// Suspend block whose work is chosen by caseIndex; label holds the resume point.
class DataStoreCoroutine : i_2, e_2 {
    /**
     * Resume point: 0 before the first step and 1 after the single suspension point. Any other
     * value makes invokeSuspend throw IllegalStateException.
     */
    @JvmField var label: Int = 0
    @JvmField val caseIndex: Int
    /**
     * Mutable because create fills it in after construction for cases 1 and 4.
     */
    @JvmField var receiver: Any?
    @JvmField val argument: Any?

    constructor(
        receiver: Any?,
        argument: Any?,
        completion: pb.c_2?,
        caseIndex: Int
    ) : super(2, completion) {
        this.caseIndex = caseIndex
        this.receiver = receiver
        this.argument = argument
    }

    /**
     * Leaves receiver null; create uses this form for cases 1 and 4 and then sets receiver from
     * its value.
     */
    constructor(
        argument: Any?,
        completion: pb.c_2?,
        caseIndex: Int
    ) : super(2, completion) {
        this.caseIndex = caseIndex
        this.receiver = null
        this.argument = argument
    }

    /**
     * Every run gets a new instance with label 0, so an invocation never reuses an earlier resume
     * point. Cases 1 and 4 take their receiver from value, the rest copy this receiver, and any
     * caseIndex above 5 becomes 6.
     */
    override fun create(value: Any?, completion: pb.c_2): pb.c_2 {
        when (caseIndex) {
            0 -> return DataStoreCoroutine(receiver, argument, completion, 0)
            1 -> {
                val coroutine = DataStoreCoroutine(argument, completion, 1)
                coroutine.receiver = value
                return coroutine
            }
            2 -> return DataStoreCoroutine(receiver, argument, completion, 2)
            3 -> return DataStoreCoroutine(receiver, argument, completion, 3)
            4 -> {
                val coroutine = DataStoreCoroutine(argument, completion, 4)
                coroutine.receiver = value
                return coroutine
            }
            5 -> return DataStoreCoroutine(receiver, argument, completion, 5)
            else -> return DataStoreCoroutine(receiver, argument, completion, 6)
        }
    }

    /**
     * For cases 4 and 6 the first step's result is dropped and COROUTINE_SUSPENDED is returned,
     * since those bodies never return normally. The other cases pass the result straight through.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        when (caseIndex) {
            4 -> {
                (create(value, completion as pb.c_2) as DataStoreCoroutine).invokeSuspend(lb.m_2.a)
                return qb.a_2.COROUTINE_SUSPENDED
            }
            0, 1, 2, 3, 5 ->
                return (create(value, completion as pb.c_2) as DataStoreCoroutine).invokeSuspend(lb.m_2.a)
            else -> {
                (create(value, completion as pb.c_2) as DataStoreCoroutine).invokeSuspend(lb.m_2.a)
                return qb.a_2.COROUTINE_SUSPENDED
            }
        }
    }

    public override fun invokeSuspend(result: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val holder = receiver as DataStoreHolder
                val editGuard = holder.editGuard
                val suspended = qb.a_2.COROUTINE_SUSPENDED
                var current = result
                when (label) {
                    0 -> {
                        vc.b_2.V(current)
                        // A thread that never set the guard reads null, which passes the check.
                        // Only a true left by an edit still running on this thread fails it.
                        check(editGuard.get() != true) {
                            "Don't call JavaDataStorage.edit() from within an existing edit() callback.\n" +
                                    "This causes deadlocks, and is generally indicative of a code smell.\n" +
                                    "Instead, either pass around the initial `MutablePreferences` instance, or don't " +
                                    "do everything in a single callback. "
                        }
                        editGuard.set(true)
                        // A throw during the update clears the guard before rethrowing, so a
                        // failed edit does not block later edits on this thread.
                        try {
                            val dataStore = holder.dataStore
                            val update = o_2(argument as zb.c_2, null, 4)
                            // label is set before the call so that a resume enters state 1 instead
                            // of starting the edit again.
                            label = 1
                            current = dataStore.o(a0.g_2(update, null, 16), this)
                            // The guard stays set while the update is suspended.
                            if (current === suspended) {
                                return suspended
                            }
                        } catch (e: Throwable) {
                            editGuard.set(false)
                            throw e
                        }
                    }
                    1 -> {
                        try {
                            vc.b_2.V(current)
                        } catch (e: Throwable) {
                            editGuard.set(false)
                            throw e
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Reached both when the update finished without suspending and after a resume, so
                // on success the guard is released exactly once.
                editGuard.set(false)
                return current
            }
            1 -> {
                val suspended = qb.a_2.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        vc.b_2.V(result)
                        val scope = receiver as r1.b0_2
                        // The same state object is captured by the c0.b2_2, c0.r0_2 and k0.u_2
                        // lambdas, so all three share its b and c fields, each starting as a new
                        // s1.b_2.
                        val state = eb.a_2()
                        state.b = s1.b_2()
                        state.c = s1.b_2()
                        val target = argument as x.f0_2
                        val block = x.z_2(
                            target,
                            scope,
                            c0.b2_2(5, target, state),
                            c0.r0_2(26, state, target),
                            x.a0_2(target, 0),
                            x.a0_2(target, 1),
                            k0.u_2(9, state, target),
                            null
                        )
                        label = 1
                        if (ic.e0_2.f(block, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> vc.b_2.V(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return lb.m_2.a
            }
            2 -> {
                var current = result
                when (label) {
                    0 -> {
                        vc.b_2.V(current)
                        val service = (receiver as x4.a_2).a
                        val request = argument as z4.a_2
                        label = 1
                        // The result is returned as is, so a suspension marker from service.b
                        // reaches the caller, and the resumed value comes back through state 1.
                        current = service.b(request, this)
                    }
                    1 -> vc.b_2.V(current)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return current
            }
            3 -> {
                var outcome: Any? = qb.a_2.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        vc.b_2.V(result)
                        // items starts empty on each run and is handed to the collector together
                        // with the argument.
                        val items = ArrayList<Any?>()
                        val flow = (receiver as y.i_2).a
                        val collector = g0.b0_2(6, items, argument as n0.x0_2)
                        label = 1
                        lc.a0_2.k(flow, collector, this)
                    }
                    1 -> {
                        vc.b_2.V(result)
                        outcome = lb.m_2.a
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return outcome
            }
            4 -> {
                val suspended = qb.a_2.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        vc.b_2.V(result)
                        val session = receiver as y1.o1_2
                        val node = argument as y1.s0_2
                        label = 1
                        // The order is fixed: cancellable.r() runs first, then platform.a(), then
                        // input.b is replaced. The y1.o0_2 built from session and node is passed
                        // to t before q() is checked for suspension.
                        val cancellable = ic.m_2(1, e6.i0.i(this))
                        cancellable.r()
                        val input = node.b
                        val platform = input.a
                        platform.a()
                        input.b.set(m2.y_2(input, platform))
                        cancellable.t(y1.o0_2(3, session, node))
                        if (cancellable.q() === suspended) {
                            return suspended
                        }
                    }
                    1 -> vc.b_2.V(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Case 4 has no normal result; a first step that does not suspend and a resume
                // both end with c2.e_2 thrown.
                throw c2.e_2()
            }
            5 -> {
                val recomposer = receiver as n0.p1_2
                val view = argument as View
                val suspended = qb.a_2.COROUTINE_SUSPENDED
                // Checked first, so an unknown label is rejected without touching the view.
                val resumeState = label
                if (resumeState != 0 && resumeState != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                if (resumeState == 0) {
                    vc.b_2.V(result)
                }
                // The suspension and the resume check both sit inside the try, so a failure in
                // either still runs the tag cleanup.
                try {
                    if (resumeState == 0) {
                        label = 1
                        if (lc.b0_2.h(recomposer.r, n_2(2, null, 2), this) === suspended) {
                            return suspended
                        }
                    } else {
                        vc.b_2.V(result)
                    }
                } catch (e: Throwable) {
                    // The tag is cleared only while u2.b(view) still returns this recomposer, so a
                    // context set by another one is left alone.
                    if (u2.b(view) === recomposer) {
                        view.setTag(R.id.androidx_compose_ui_view_composition_context, null)
                    }
                    throw e
                }
                if (u2.b(view) === recomposer) {
                    view.setTag(R.id.androidx_compose_ui_view_composition_context, null)
                }
                return lb.m_2.a
            }
            else -> {
                val suspended = qb.a_2.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        vc.b_2.V(result)
                        val flow: lc.d_2 = receiver as lc.i0
                        val collector = r_2(argument as y1.r1_2, 5)
                        label = 1
                        if (flow.a(collector, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> vc.b_2.V(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // As in case 4, collection that returns without suspending, or a resume, ends in
                // c2.e_2 being thrown.
                throw c2.e_2()
            }
        }
    }
}
