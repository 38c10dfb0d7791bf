package app.input

import android.view.KeyEvent

/**
 * Wraps a native [KeyEvent]; two holders are equal when their wrapped events are equal.
 */
class KeyEventHolder(val keyEvent: KeyEvent) {

    override fun equals(other: Any?): Boolean {
        // Equality defers to the wrapped KeyEvent's equals.
        return other is KeyEventHolder && keyEvent == other.keyEvent
    }

    /**
     * The hash matches equals, so holders work as set and map keys.
     */
    override fun hashCode(): Int = keyEvent.hashCode()

    override fun toString(): String = "KeyEvent(nativeKeyEvent=$keyEvent)"
}
