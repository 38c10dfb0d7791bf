/*
 * Finishes the PdfSheetMusicRecognizerActivity held by a PdfPageSelection. Modes 0 and 1 do only
 * that, while any other mode first clears the overlay through OverlayHolder.
 */
package app.capture;

import com.sc.scorecreator.PdfSheetMusicRecognizerActivity;

import app.compat.TypedWrapper;
import app.ui2.OverlayHolder;

public final class FinishActivityAction implements kotlin.jvm.functions.Function0 {
    public final int mode;
    /**
     * holder.validator must be a TypedWrapper whose value is a PdfSheetMusicRecognizerActivity, or
     * invoke throws ClassCastException.
     */
    public final PdfPageSelection holder;

    public FinishActivityAction(PdfPageSelection holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                ((PdfSheetMusicRecognizerActivity) ((TypedWrapper) holder.validator).value).finish();
                break;
            case 1:
                ((PdfSheetMusicRecognizerActivity) ((TypedWrapper) holder.validator).value).finish();
                break;
            default:
                // The overlay is cleared before the cast, so it is already gone even if that cast
                // then fails.
                OverlayHolder.clearOverlay();
                ((PdfSheetMusicRecognizerActivity) ((TypedWrapper) holder.validator).value).finish();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
