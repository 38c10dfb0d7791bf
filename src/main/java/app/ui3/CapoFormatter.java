package app.ui3;

import android.graphics.Canvas;

import com.google.firebase.storage.StemBeamPainter;

/**
 * Capo and barre labels (fret numbers in Roman numerals), and the pass that paints the stems
 * and beams of a staff through its painter.
 */
public final class CapoFormatter {
    private static final int[] VALUES = {10, 9, 5, 4, 1};
    private static final String[] NUMERALS = {"X", "IX", "V", "IV", "I"};

    public final StemBeamPainter painter;

    public CapoFormatter(StemBeamPainter painter) {
        this.painter = painter;
    }

    /** A fret as a Roman numeral: 4 gives "IV", 12 gives "XII"; 0 or less gives "". */
    public static String format(int fret) {
        StringBuilder out = new StringBuilder();
        int rest = fret;
        for (int i = 0; i < VALUES.length; i++) {
            while (rest >= VALUES[i]) {
                out.append(NUMERALS[i]);
                rest -= VALUES[i];
            }
        }
        return out.toString();
    }

    /**
     * The capo text of a staff, such as "Capo IV": the song's own capo label when it has one,
     * else the given label, followed by the tuning when there is one. null when there is no capo.
     */
    public static String format(int capo, String capoLabel, String label, Object tuning) {
        if (capo <= 0) {
            return null;
        }
        String text = (capoLabel != null && capoLabel.length() > 0 ? capoLabel : label) + " " + format(capo);
        if (tuning != null && tuning.toString().length() > 0) {
            text = text + " (" + tuning + ")";
        }
        return text;
    }

    public void drawAll(Canvas canvas) {
        painter.paint(canvas, 1);
        painter.paint(canvas, 2);
    }

    public void drawUpperPart(Canvas canvas) {
        painter.paint(canvas, 1);
    }

    public void drawLowerPart(Canvas canvas) {
        painter.paint(canvas, 2);
    }

    public void drawStems(Canvas canvas) {
        drawAll(canvas);
    }

    public void drawUpperStems(Canvas canvas) {
        drawUpperPart(canvas);
    }

    public void drawLowerStems(Canvas canvas) {
        drawLowerPart(canvas);
    }
}
