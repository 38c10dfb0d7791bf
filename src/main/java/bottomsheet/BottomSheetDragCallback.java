/*
 * Handles drags of a BottomSheetBehavior's view. tryCaptureView decides whether a touch may move
 * it, and the clamp methods keep its left edge fixed and its top bounded. On release,
 * onViewReleased picks a target top and a state number from the fling velocity and current top. If
 * sheet.m.o accepts that target, state 2 is set and a posted MainThreadAction carries the final
 * state; otherwise the state is set at once.
 */
package bottomsheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.ui3.AdSignalUtils;

import java.lang.ref.Reference;
import java.util.WeakHashMap;

import app.view.FormViewUtils;

import app.compat2.ViewTagStore;

import app.scan.MainThreadAction;

public final class BottomSheetDragCallback extends FormViewUtils {

    public final BottomSheetBehavior sheet;

    public BottomSheetDragCallback(BottomSheetBehavior sheet) {
        this.sheet = sheet;
    }

    @Override
    public final int getFixedWidth() {
        BottomSheetBehavior sheet = this.sheet;
        // The same value is passed as the last bound in clampViewPositionVertical.
        return sheet.j ? sheet.q : sheet.i;
    }

    @Override
    public final void onStateChanged(int dragState) {
        if (dragState == 1) {
            sheet.v(1);
        }
    }

    @Override
    public final void onViewPositionChanged(View view, int left, int top) {
        View sheetView = (View) sheet.r.get();
    }

    @Override
    public final void onViewReleased(View view, float xVelocity, float yVelocity) {
        int offset = 0;
        int settledState = 6;
        int state = 3;
        BottomSheetBehavior sheet = this.sheet;
        // Not an upward fling. Going to q needs sheet.j, w(view, yVelocity), and either top past i
        // or a mainly vertical fling. A nonzero, mainly vertical fling goes to i, and anything
        // else snaps to the nearest offset.
        if (!(yVelocity < 0.0f)) {
            if (sheet.j && sheet.w(view, yVelocity) && (view.getTop() > sheet.i || Math.abs(xVelocity) < Math.abs(yVelocity))) {
                offset = sheet.q;
                state = 5;
            } else if (yVelocity != 0.0f && !(Math.abs(xVelocity) > Math.abs(yVelocity))) {
                offset = sheet.i;
                state = 4;
            } else {
                int top = view.getTop();
                if (sheet.a) {
                    if (Math.abs(top - sheet.g) < Math.abs(top - sheet.i)) {
                        offset = sheet.g;
                        settledState = 3;
                    } else {
                        offset = sheet.i;
                        settledState = 4;
                    }
                } else {
                    int midOffset = sheet.h;
                    if (top < midOffset) {
                        // Above h, top is compared with offset 0. With top 100 and i at 900, 100
                        // is less than 800, so the target is 0 with state 3; otherwise it is h
                        // with state 6.
                        if (top < Math.abs(top - sheet.i)) {
                            settledState = 3;
                        } else {
                            offset = sheet.h;
                        }
                    } else if (Math.abs(top - midOffset) < Math.abs(top - sheet.i)) {
                        offset = sheet.h;
                    } else {
                        offset = sheet.i;
                        settledState = 4;
                    }
                }
                state = settledState;
            }
        } else if (sheet.a) {
            offset = sheet.g;
        } else {
            int top = view.getTop();
            int midOffset = sheet.h;
            if (top > midOffset) {
                offset = midOffset;
            } else {
                settledState = 3;
            }
            state = settledState;
        }
        if (sheet.m.o(view.getLeft(), offset)) {
            sheet.v(2);
            MainThreadAction settleAction = new MainThreadAction(sheet, view, state, 1);
            WeakHashMap viewTags = ViewTagStore.viewTags;
            view.postOnAnimation(settleAction);
        } else {
            sheet.v(state);
        }
    }

    @Override
    public final boolean tryCaptureView(View view, int pointerId) {
        BottomSheetBehavior sheet = this.sheet;
        int state = sheet.l;
        // No capture while sheet.l is 1 or sheet.w is set. Nor in state 3 from the tracked pointer
        // while the child in sheet.s can still scroll up. Otherwise only the view held by sheet.r
        // is captured.
        if (state != 1 && !sheet.w) {
            if (state == 3 && sheet.u == pointerId) {
                View scrollingChild = (View) sheet.s.get();
                if (scrollingChild != null && scrollingChild.canScrollVertically(-1)) {
                    return false;
                }
            }
            Reference reference = sheet.r;
            return reference != null && reference.get() == view;
        }
        return false;
    }

    @Override
    public final int clampViewPositionHorizontal(View view, int left) {
        // Returning the current left stops any sideways movement.
        return view.getLeft();
    }

    @Override
    public final int clampViewPositionVertical(View view, int top) {
        BottomSheetBehavior sheet = this.sheet;
        return AdSignalUtils.coerceIn(top, sheet.t(), sheet.j ? sheet.q : sheet.i);
    }
}
