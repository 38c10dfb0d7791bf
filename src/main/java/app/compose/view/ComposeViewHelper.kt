/*
 * View extension helpers kept in a companion object and marked @JvmStatic, so Java can call them
 * statically with the view as the first argument. Three of them attach listeners defined
 * elsewhere, while applyInsetMargins itself maps window insets onto the view's margins.
 */
package app.compose.view

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.ui3.CenterPaddingListener
import app.ui3.LayoutChangeListener

/**
 * Window insets and layout-change helpers for the screens' root views.
 */
abstract class ComposeViewHelper {
    companion object {

        @JvmStatic
        fun View.addLayoutChangeListener(valueOffset: Int) {
            // Adds rather than replaces, so each call stacks another listener on the view.
            addOnLayoutChangeListener(CenterPaddingListener(valueOffset))
        }

        @JvmStatic
        fun View.installInsetsPaddingListener() {
            // A view holds one insets listener, so this call and installInsetsListener override
            // each other.
            ViewCompat.setOnApplyWindowInsetsListener(this, InsetsPaddingListener())
        }

        @JvmStatic
        fun View.addTextViewsLayoutListener(vararg views: TextView) {
            addOnLayoutChangeListener(LayoutChangeListener(views, 0))
        }


        @JvmStatic
        fun View.applyInsetMargins(insetsCompat: WindowInsetsCompat) {
            val systemBarInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())

            // Per side, a nonzero cutout inset wins over the system-bar one: a cutout top of 80
            // with a status bar of 60 gives 80, while a cutout left of 0 falls back to the bar's
            // left.
            val cutoutInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout())

            // Apply margins to all sides
            val finalLeft: Int = if (cutoutInsets.left > 0) cutoutInsets.left else systemBarInsets.left
            val finalRight: Int = if (cutoutInsets.right > 0) cutoutInsets.right else systemBarInsets.right
            val finalTop: Int = if (cutoutInsets.top > 0) cutoutInsets.top else systemBarInsets.top
            val finalBottom: Int = if (cutoutInsets.bottom > 0) cutoutInsets.bottom else systemBarInsets.bottom

            val params = layoutParams
            // Other params types are left untouched, and the fields change in place without any
            // requestLayout call here.
            if (params is ViewGroup.MarginLayoutParams) {
                params.leftMargin = finalLeft
                params.rightMargin = finalRight
                params.topMargin = finalTop
                params.bottomMargin = finalBottom
            }
        }

        @JvmStatic
        fun View.installInsetsListener() {
            ViewCompat.setOnApplyWindowInsetsListener(this, InsetMarginsListener())
        }
    }
}
