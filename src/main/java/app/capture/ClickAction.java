package app.capture;

import android.graphics.Bitmap;

import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.PdfSheetMusicRecognizerActivity;
import com.sc.scorecreator.PhotoSheetMusicRecognizerActivity;

import androidx.compose.runtime.MutableState;

import app.compat.TypedWrapper;
import ha.ClipTimeMapper;

/**
 * The types of first and second depend on mode. A mismatch fails with a ClassCastException.
 */
public final class ClickAction implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final Object first;
    public final Object second;

    public ClickAction(int i, Object obj, Object obj2) {
        this.mode = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                {
                    PdfPageSelection pdfPageSelection = (PdfPageSelection) first;
                    MutableState mutableState = (MutableState) second;
                    // Mode 0 sets the state FALSE, finishes the PDF recognizer activity, then
                    // selects tab 2.
                    mutableState.setValue(Boolean.FALSE);
                    ((PdfSheetMusicRecognizerActivity) ((TypedWrapper) pdfPageSelection.validator).value).finish();
                    ApplicationTabLayoutActivity overlayActivity = ApplicationTabLayoutActivity.instance;
                    // If instance is null, tab selection is skipped, but the activity has already
                    // been finished.
                    if (overlayActivity != null) {
                        overlayActivity.selectTab(2);
                    }
                    return kotlin.Unit.INSTANCE;
                }
            case 1:
                {
                    kotlin.jvm.functions.Function1 function1 = (kotlin.jvm.functions.Function1) first;
                    PdfPageSelection pdfPageSelection2 = (PdfPageSelection) second;
                    // Mode 1 gives FALSE to a one-argument callback, and its validator must be a
                    // ClipTimeMapper (kind 20).
                    function1.invoke(Boolean.FALSE);
                    ((PhotoSheetMusicRecognizerActivity) ((ClipTimeMapper) pdfPageSelection2.validator).owner).finish();
                    ApplicationTabLayoutActivity overlayActivity2 = ApplicationTabLayoutActivity.instance;
                    if (overlayActivity2 != null) {
                        overlayActivity2.selectTab(2);
                    }
                    return kotlin.Unit.INSTANCE;
                }
            default:
                {
                    PdfPageSelection pdfPageSelection3 = (PdfPageSelection) first;
                    MutableState mutableState2 = (MutableState) second;
                    // A held bitmap is cleared instead of finishing. Only when none is held does
                    // the photo activity finish, so a shown bitmap takes two calls to leave.
                    if (((Bitmap) mutableState2.getValue()) != null) {
                        mutableState2.setValue(null);
                    } else {
                        ((PhotoSheetMusicRecognizerActivity) ((ClipTimeMapper) pdfPageSelection3.validator).owner).finish();
                    }
                    return kotlin.Unit.INSTANCE;
                }
        }
    }
}
