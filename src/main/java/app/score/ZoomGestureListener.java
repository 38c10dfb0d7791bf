/*
 * Keeps the timeline position under the pinch focus fixed while zooming. In each mode, onScale
 * first converts the focus x into a tick at the old zoom, then clamps the new zoom, then sets the
 * scroll so that the same tick lands back at the focus x. onScaleBegin sets a flag on the target
 * view for the gesture: ignoreTouch, gestureHandled or touchLocked. Only mode 1 clears its flag in
 * onScaleEnd; the other modes call the superclass, which does nothing. Returning false from
 * onScaleBegin makes the detector skip the rest of that gesture.
 */
package app.score;

import android.view.ScaleGestureDetector;
import android.view.View;

import layout.AutomationLaneView;
import layout.NoteEditorView;

/**
 * Pinch-zoom handler shared by three views. The target must match mode: 0 needs an
 * AutomationLaneView, 1 a NoteEditorView, and any other value a TimelineView, or the casts
 * throw.
 */
public final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final int mode;
    public final View target;

    public ZoomGestureListener(View target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        switch (mode) {
            case 0: {
                AutomationLaneView view = (AutomationLaneView) target;
                view.disallowParentIntercept();
                view.ignoreTouch = true;
                // Any selected automation point is dropped when a pinch starts.
                view.selectedPoint = null;
                return true;
            }

            case 1: {
                NoteEditorView view = (NoteEditorView) target;
                view.gestureHandled = true;
                // The pinch is accepted only when dragMode is 1; otherwise onScale is not called
                // for this gesture.
                return view.dragMode == 1;
            }

            default: {
                TimelineView view = (TimelineView) target;
                view.touchLocked = true;
                float initialLayout = view.editor.pxPerTick;
                return true;
            }
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        switch (mode) {
            case 0: {
                float focusX = detector.getFocusX();
                AutomationLaneView view = (AutomationLaneView) target;
                float anchorX = focusX - view.getGutterWidth();
                // Negative positions count as tick 0. Example: scrollX 500, anchor 100, zoomScale
                // 0.1 and density 2 give 600 / 0.2 = 3000 ticks.
                long focusTick = Math.round(Math.max(0.0f, view.scrollX + anchorX) / (view.zoomScale * view.density));
                // zoomScale stays within 0.004..0.2 however far the pinch goes.
                view.zoomScale = Math.max(0.004f, Math.min(0.2f, view.zoomScale * detector.getScaleFactor()));
                // Subtracting anchorX keeps the focus tick at the same screen x, measured after
                // the gutter.
                view.setScroll(view.tickToPixels(focusTick) - anchorX);
                return true;
            }

            case 1: {
                float focusX = detector.getFocusX();
                NoteEditorView view = (NoteEditorView) target;
                // The tick is measured with tickScale() both before and after zoomPixels changes,
                // and the scroll is solved so that this tick stays at focusX.
                double focusTick = (view.scrollX + focusX - view.gutterWidth) / view.tickScale();
                // zoomPixels stays within 28..140.
                view.zoomPixels = Math.min(140f, Math.max(28f, view.zoomPixels * detector.getScaleFactor()));
                view.scrollX = (float) ((double) view.gutterWidth + focusTick * view.tickScale() - focusX);
                view.clampScroll();
                view.invalidate();
                return true;
            }

            default: {
                TimelineView view = (TimelineView) target;
                // The zoom range is 0.2 to 8 times a base of 96·density/1920; with density 2 the
                // base is 0.1, giving 0.02..0.8 pixels per tick. Despite their names,
                // maxPixelsPerTick is the lower bound and zoomFactor the upper one.
                float minPixelsPerTick = 96.0f * view.editor.density / 1920.0f;
                float maxPixelsPerTick = 0.2f * minPixelsPerTick;
                float zoomFactor = minPixelsPerTick * 8;
                float scaleFactor = view.editor.pxPerTick;
                float newScale = Math.max(maxPixelsPerTick, Math.min(zoomFactor, scaleFactor * detector.getScaleFactor()));
                float focusX = detector.getFocusX();
                TrackListView editor = view.editor;
                // Example: scroll 1000, focus 200 and 0.1 px/tick give tick 12000; at 0.2 px/tick
                // the new scroll is 2400 − 200 = 2200, before clampScroll adjusts it.
                long anchorTick = (long) ((editor.timelineScrollX + focusX) / editor.pxPerTick);
                editor.pxPerTick = newScale;
                editor.timelineScrollX = anchorTick * newScale - focusX;
                editor.clampScroll();
                view.invalidate();
                return true;
            }
        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Only mode 1 resets its flag here; ignoreTouch and touchLocked are left as onScaleBegin
        // set them.
        switch (mode) {
            case 1: {
                NoteEditorView view = (NoteEditorView) target;
                view.gestureHandled = false;
                return;
            }

            default: {
                super.onScaleEnd(detector);
                return;
            }
        }
    }
}
