package app.capture;

import k0.v1_2;
import app.ui2.ComponentsKt;
import app.ui2.ThemeConstants;

/**
 * Draws text in one of five ways by mode. Mode 0 and any unknown mode use v1_2.b with
 * n8.e_2.z(15). Mode 2 uses n8.e_2.z(16) and ThemeConstants.textColor. Mode 1 uses hintText and
 * mode 3 uses infoNote.
 */
public final class LabelComposable implements zb.e_2 {
    public final int mode;
    public final String text;

    /**
     * This constructor stores its int directly as the mode.
     */
    public LabelComposable(String str, int i) {
        this.mode = i;
        this.text = str;
    }

    /**
     * The middle int is not stored; the last one is the mode.
     */
    public LabelComposable(String str, int i, int i2) {
        this.mode = i2;
        this.text = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (mode) {
            case 0:
                {
                    n0.p_2 composer = (n0.p_2) obj;
                    if ((((Integer) obj2).intValue() & 3) == 2 && composer.x()) {
                        composer.L();
                    } else {
                        long size = n8.e_2.z(15);
                        v1_2.b(text, null, 0L, size, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131062);
                    }
                    return lb.m_2.a;
                }
            case 1:
                {
                    n0.p_2 composer = (n0.p_2) obj;
                    ((Integer) obj2).intValue();
                    // Modes 1 and 3 ignore the incoming int and always pass n0.d_2.S(1).
                    int flags = n0.d_2.S(1);
                    ComponentsKt.hintText(text, composer, flags);
                    break;
                }
            case 2:
                {
                    n0.p_2 composer = (n0.p_2) obj;
                    if ((((Integer) obj2).intValue() & 3) == 2 && composer.x()) {
                        composer.L();
                    } else {
                        long size = n8.e_2.z(16);
                        long color = ThemeConstants.textColor;
                        // 131058 differs from the 131062 used in the other modes only in bit 2
                        // (value 4), the position of the color argument that only this mode
                        // passes.
                        v1_2.b(text, null, color, size, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3456, 0, 131058);
                    }
                    return lb.m_2.a;
                }
            case 3:
                {
                    n0.p_2 composer = (n0.p_2) obj;
                    ((Integer) obj2).intValue();
                    int flags = n0.d_2.S(1);
                    ComponentsKt.infoNote(text, composer, flags);
                    break;
                }
            default:
                {
                    n0.p_2 composer = (n0.p_2) obj;
                    if ((((Integer) obj2).intValue() & 3) == 2 && composer.x()) {
                        composer.L();
                    } else {
                        long size = n8.e_2.z(15);
                        v1_2.b(text, null, 0L, size, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131062);
                    }
                    return lb.m_2.a;
                }
        }
        return lb.m_2.a;
    }
}
