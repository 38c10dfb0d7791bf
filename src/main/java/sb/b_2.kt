/*
 * Exposes an enum's entries array by index. contains and indexOf use the element's ordinal as a
 * direct index and confirm identity there, so no scan is needed.
 */
package sb

import java.io.Serializable
import mb.d_2

internal class b_2<E : Enum<E>>(private val entries: Array<E>) :
    d_2<E>(),
    a_2<E>,
    Serializable {

    override fun a(): Int {
        return entries.size
    }

    override fun contains(element: E): Boolean {
        @Suppress("UNCHECKED_CAST")
        val ordinal = (element as Enum<E>).ordinal
        // getOrNull covers ordinals beyond the array, and the identity test rejects a different
        // element at that position.
        return entries.getOrNull(ordinal) === element
    }

    override fun get(index: Int): E {
        if (index !in 0 until entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    override fun indexOf(element: E): Int {
        @Suppress("UNCHECKED_CAST")
        val ordinal = (element as Enum<E>).ordinal
        return if(entries.getOrNull(ordinal) === element) {
            ordinal
        } else {
            -1
        }
    }

    override fun lastIndexOf(element: E): Int {
        // Enum entries are unique, so the only index is also the last.
        return indexOf(element)
    }
}
