/*
 * Clears OverlayHolder.overlayView when that exact view detaches; attach events do nothing.
 */
package app.ui2

import android.view.View

class DetachClearListener : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}
    override fun onViewDetachedFromWindow(v: View) { if (OverlayHolder.overlayView == v) OverlayHolder.overlayView = null }
}
