/*
 * Holds three click handlers, selected by mode, and each one finishes a recognizer activity
 * reached through PdfPageSelection.validator. Modes 0 and 1 first update Compose state or call a
 * callback, then finish the activity and switch the tab activity to tab 2. Any other mode steps
 * back by clearing a shown bitmap before it will finish the activity.
 */
package app.capture;

import android.graphics.Bitmap;

import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.PdfSheetMusicRecognizerActivity;
import com.sc.scorecreator.PhotoSheetMusicRecognizerActivity;

import androidx.compose.runtime.MutableState;

import app.compat.TypedWrapper;
import ha.ClipTimeMapper;

public final class ClickAction implements kotlin.jvm.functions.Function0 {
    public final int mode;
    /**
     * first and second change type with mode: mode 0 and the default expect a PdfPageSelection and
     * then a MutableState, while mode 1 expects a Function1 and then a PdfPageSelection. A
     * mismatch throws ClassCastException.
     */
    public final Object first;
    public final Object second;

    public ClickAction(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                {
                    PdfPageSelection pdfPageSelection = (PdfPageSelection) first;
                    MutableState mutableState = (MutableState) second;
                    // The state is set to FALSE before finish() is called. validator must be a
                    // TypedWrapper whose value is a PdfSheetMusicRecognizerActivity.
                    mutableState.setValue(Boolean.FALSE);
                    ((PdfSheetMusicRecognizerActivity) ((TypedWrapper) pdfPageSelection.validator).value).finish();
                    // instance can be null, and then the activity still finishes but no tab is
                    // selected.
                    ApplicationTabLayoutActivity tabActivity = ApplicationTabLayoutActivity.instance;
                    if (tabActivity != null) {
                        tabActivity.selectTab(2);
                    }
                    return kotlin.Unit.INSTANCE;
                }
            case 1:
                {
                    kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1) first;
                    PdfPageSelection pdfPageSelection = (PdfPageSelection) second;
                    // Mode 1 gives FALSE to a one-argument callback, and its validator must be a
                    // ClipTimeMapper (kind 20).
                    callback.invoke(Boolean.FALSE);
                    ((PhotoSheetMusicRecognizerActivity) ((ClipTimeMapper) pdfPageSelection.validator).owner).finish();
                    ApplicationTabLayoutActivity tabActivity = ApplicationTabLayoutActivity.instance;
                    if (tabActivity != null) {
                        tabActivity.selectTab(2);
                    }
                    return kotlin.Unit.INSTANCE;
                }
            default:
                {
                    PdfPageSelection pdfPageSelection = (PdfPageSelection) first;
                    MutableState bitmapState = (MutableState) second;
                    // Example: while a bitmap is shown, the first click only clears it to null. A
                    // second click finds null and finishes the activity, which needs a
                    // ClipTimeMapper validator.
                    if (((Bitmap) bitmapState.getValue()) != null) {
                        bitmapState.setValue(null);
                    } else {
                        ((PhotoSheetMusicRecognizerActivity) ((ClipTimeMapper) pdfPageSelection.validator).owner).finish();
                    }
                    return kotlin.Unit.INSTANCE;
                }
        }
    }
}
