/*
 * Implements b_2 with fixed density and font scale, and passes every px and sp conversion through
 * the converter.
 */
package app.density

import t2.a_2

data class DensityWithConverter(override val density: Float, override val fontScale: Float, val converter: a_2) : b_2 {
    override fun n(px: Float): Long {
        return n8.e_2.O(4294967296L, converter.a(px))
    }

    override fun u(sp: Long): Float {
        // Any sp value that fails the n_2.a check against the same constant used in n throws
        // instead of being converted.
        if(!n_2.a(m_2.b(sp), 4294967296L)) {
            throw IllegalStateException("Only Sp can convert to Px")
        }
        return converter.b(m_2.c(sp))
    }

}
