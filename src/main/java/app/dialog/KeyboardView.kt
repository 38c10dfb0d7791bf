package app.dialog

import android.content.Context
import android.view.MotionEvent
import androidx.compose.runtime.Composable
import n0.d_2
import n0.r0_2
import y1.a_2

class KeyboardView(context: Context, val listener: RepeatListener) : a_2(context) {
    private val firstOctaveIndexState = d_2.G(0)
    private val octaveCountState = d_2.G(4)
    private val showsTrailingCState = d_2.I(true, r0_2.f)
    private val whiteKeyNamesState = d_2.I<List<String>?>(null, r0_2.f)
    private val confirmsPressesState = d_2.I(true, r0_2.f)
    var touchCancelled = false

    @Composable
    override fun a() {
        LegendUi.LegendPanel(
            firstOctaveIndexState.g(),
            octaveCountState.g(),
            showsTrailingCState.value,
            whiteKeyNamesState.value,
            confirmsPressesState.value,
            KeyboardViewCallback(this, 0),
            KeyboardViewCallback(this, 1),
            KeyboardViewAction(this, 0),
            KeyboardViewAction(this, 1),
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> touchCancelled = false
            MotionEvent.ACTION_CANCEL -> touchCancelled = true
        }
        return super.dispatchTouchEvent(ev)
    }

    fun getFirstOctaveIndex(): Int = firstOctaveIndexState.g()
    fun setFirstOctaveIndex(value: Int) = firstOctaveIndexState.h(value)
    fun getOctaveCount(): Int = octaveCountState.g()
    fun setOctaveCount(value: Int) = octaveCountState.h(value.coerceIn(2, 4))
    fun getShowsTrailingC(): Boolean = showsTrailingCState.getValue()
    fun setShowsTrailingC(value: Boolean) { showsTrailingCState.setValue(value) }
    fun getWhiteKeyNames(): List<String>? = whiteKeyNamesState.getValue()
    fun setWhiteKeyNames(value: List<String>?) { whiteKeyNamesState.setValue(value) }
    fun getConfirmsPresses(): Boolean = confirmsPressesState.getValue()
    fun setConfirmsPresses(value: Boolean) { confirmsPressesState.setValue(value) }
}
