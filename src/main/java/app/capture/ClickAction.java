package app.capture;

import android.graphics.Bitmap;

import com.sc.scorecreator.ApplicationTabLayoutActivity;
import com.sc.scorecreator.PdfSheetMusicRecognizerActivity;
import com.sc.scorecreator.PhotoSheetMusicRecognizerActivity;

import app.compat.TypedWrapper;
import n0.x0_2;
import photo.PhotoActivityHolder;

/**
 * The types of first and second depend on mode. A mismatch fails with a ClassCastException.
 */
public final class ClickAction implements zb.a_2 {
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
                    x0_2 mutableState = (x0_2) second;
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
                    return lb.m_2.a;
                }
            case 1:
                {
                    zb.c_2 function1 = (zb.c_2) first;
                    PdfPageSelection pdfPageSelection2 = (PdfPageSelection) second;
                    // Mode 1 gives FALSE to a one-argument callback, and its validator must be a
                    // PhotoActivityHolder.
                    function1.invoke(Boolean.FALSE);
                    ((PhotoSheetMusicRecognizerActivity) ((PhotoActivityHolder) pdfPageSelection2.validator).activity).finish();
                    ApplicationTabLayoutActivity overlayActivity2 = ApplicationTabLayoutActivity.instance;
                    if (overlayActivity2 != null) {
                        overlayActivity2.selectTab(2);
                    }
                    return lb.m_2.a;
                }
            default:
                {
                    PdfPageSelection pdfPageSelection3 = (PdfPageSelection) first;
                    x0_2 mutableState2 = (x0_2) second;
                    // A held bitmap is cleared instead of finishing. Only when none is held does
                    // the photo activity finish, so a shown bitmap takes two calls to leave.
                    if (((Bitmap) mutableState2.getValue()) != null) {
                        mutableState2.setValue(null);
                    } else {
                        ((PhotoSheetMusicRecognizerActivity) ((PhotoActivityHolder) pdfPageSelection3.validator).activity).finish();
                    }
                    return lb.m_2.a;
                }
        }
    }
}
