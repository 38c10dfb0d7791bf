package app.scan;

import app.score.EqBandListener;

/**
 * The EQ curve listener of one effects insert: EqCurveView hands band selections to the dialog
 * for this insert.
 */
public final class CurveListener implements EqBandListener {
    public final int insertIndex;
    public final int kind;
    public final Object dialog;

    public CurveListener(int insertIndex, int kind, Object dialog) {
        this.insertIndex = insertIndex;
        this.kind = kind;
        this.dialog = dialog;
    }
}
