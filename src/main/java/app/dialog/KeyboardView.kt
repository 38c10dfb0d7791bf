/*
 * Hosts the Compose keyboard legend inside an Android view. Five snapshot state holders feed
 * LegendUi.LegendPanel, so each setter below causes recomposition with the new value. Key presses
 * and step changes from the panel are forwarded to the RepeatListener. dispatchTouchEvent records
 * whether the current gesture was cancelled by a parent, and the panel reads that flag through a
 * lambda when it needs it rather than at composition.
 */
package app.dialog

import android.content.Context
import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.platform.AbstractComposeView

class KeyboardView(context: Context, val listener: RepeatListener) : AbstractComposeView(context) {
    private val firstOctaveIndexState = mutableIntStateOf(0)
    private val octaveCountState = mutableIntStateOf(4)
    private val showsTrailingCState = mutableStateOf(true, structuralEqualityPolicy())
    /**
     * Null means the panel receives no names for the white keys.
     */
    private val whiteKeyNamesState = mutableStateOf<List<String>?>(null, structuralEqualityPolicy())
    private val confirmsPressesState = mutableStateOf(true, structuralEqualityPolicy())
    /**
     * Reset on every ACTION_DOWN and set on ACTION_CANCEL, so it describes only the gesture in
     * progress.
     */
    var touchCancelled = false

    @Composable
    override fun Content() {
        LegendUi.LegendPanel(
            firstOctaveIndexState.intValue,
            octaveCountState.intValue,
            showsTrailingCState.value,
            whiteKeyNamesState.value,
            confirmsPressesState.value,
            { key -> listener.onKeyPressed(key) },
            { key -> listener.onStepChanged(key) },
            { touchCancelled },
            {},
        )
    }

    /**
     * The flag is updated before super dispatches the event, so the panel sees a cancel during the
     * same dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> touchCancelled = false
            MotionEvent.ACTION_CANCEL -> touchCancelled = true
        }
        return super.dispatchTouchEvent(ev)
    }

    fun getFirstOctaveIndex(): Int = firstOctaveIndexState.intValue
    fun setFirstOctaveIndex(value: Int) { firstOctaveIndexState.intValue = value }
    fun getOctaveCount(): Int = octaveCountState.intValue
    /**
     * Clamped to 2..4; setOctaveCount(6) stores 4 and setOctaveCount(1) stores 2.
     */
    fun setOctaveCount(value: Int) { octaveCountState.intValue = value.coerceIn(2, 4) }
    fun getShowsTrailingC(): Boolean = showsTrailingCState.value
    fun setShowsTrailingC(value: Boolean) { showsTrailingCState.value = value }
    fun getWhiteKeyNames(): List<String>? = whiteKeyNamesState.value
    fun setWhiteKeyNames(value: List<String>?) { whiteKeyNamesState.value = value }
    fun getConfirmsPresses(): Boolean = confirmsPressesState.value
    fun setConfirmsPresses(value: Boolean) { confirmsPressesState.value = value }
}
