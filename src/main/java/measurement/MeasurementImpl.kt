package measurement

import a0.f_2
import a0.g_2
import android.net.Uri
import android.view.InputEvent
import c0.n1_2
import e6.i0
import ic.e0_2
import ic.m0_2
import y4.b_2 as DelegateApi

/**
 * Only the status, source and trigger calls do work; each hands this instance to its block and
 * returns what i0.b gives back.
 */
class MeasurementImpl(
    @JvmField val delegate: DelegateApi
) : MeasurementManager() {
    // No implementation is provided here: the call always fails.
    fun deleteRegistrations(deletionRequest: y4.a_2): l9.a_2 =
        throw NullPointerException()
    fun getMeasurementApiStatus(): l9.a_2 =
        i0.b(e0_2.c(e0_2.b(m0_2.a), n1_2(this, null, 6)))
    override fun registerSource(attributionSource: Uri, event: InputEvent?): l9.a_2 =
        i0.b(e0_2.c(e0_2.b(m0_2.a), f_2(this, attributionSource, event, null, 11)))
    fun registerTrigger(trigger: Uri): l9.a_2 =
        i0.b(e0_2.c(e0_2.b(m0_2.a), g_2(this, trigger, null, 29)))
    // No implementation is provided here: the call always fails.
    fun registerWebSource(request: y4.c_2): l9.a_2 =
        throw NullPointerException()
    // No implementation is provided here: the call always fails.
    fun registerWebTrigger(request: y4.d_2): l9.a_2 =
        throw NullPointerException()
}
