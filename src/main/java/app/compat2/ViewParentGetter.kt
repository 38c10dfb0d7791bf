/*
 * Supplies a function value that returns the given ViewParent's own parent.
 */
package app.compat2

import android.view.ViewParent

object ViewParentGetter {

    @JvmField
    val PARENT_GETTER: (ViewParent) -> ViewParent? = { viewParent: ViewParent -> viewParent.getParent() }
}
