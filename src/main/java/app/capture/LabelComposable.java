/*
 * Compose text lambdas that show a fixed string. Modes 0, 2 and unknown modes skip drawing when
 * the incoming int's low two bits equal 2 and the composer is skipping. The hint and info modes
 * always delegate to ComponentsKt with recomputed flags.
 */
package app.capture;

import k0.v1_2;
import app.ui2.ComponentsKt;
import app.ui2.ThemeConstants;

/**
 * Draws text in one of five ways by mode. Mode 0 and any unknown mode use v1_2.b with
 * androidx.compose.ui.unit.TextUnitKt.getSp(15). Mode 2 uses androidx.compose.ui.unit.TextUnitKt.getSp(16) and ThemeConstants.textColor. Mode 1 uses hintText and
 * mode 3 uses infoNote.
 */
public final class LabelComposable implements kotlin.jvm.functions.Function2 {
    public final int mode;
    public final String text;

    /**
     * The two-argument form takes the text first and then the mode.
     */
    public LabelComposable(String str, int i) {
        this.mode = i;
        this.text = str;
    }

    /**
     * Here the mode comes from the third argument, not the second.
     */
    public LabelComposable(String str, int i, int i2) {
        this.mode = i2;
        this.text = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // In every mode the first argument must be a Composer and the second an Integer, or a
        // ClassCastException is thrown.
        switch (mode) {
            case 0:
                {
                    androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
                    // Example: an incoming 2 while the composer is skipping leaves the text
                    // undrawn. An incoming 0, 1 or 3, or any value while not skipping, draws it.
                    if ((((Integer) obj2).intValue() & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        long size = androidx.compose.ui.unit.TextUnitKt.getSp(15);
                        // Only the text and a 15 sp size are given; every other argument is zero,
                        // null or false.
                        v1_2.b(text, null, 0L, size, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131062);
                    }
                    return kotlin.Unit.INSTANCE;
                }
            case 1:
                {
                    androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
                    ((Integer) obj2).intValue();
                    // Modes 1 and 3 ignore the incoming int and always pass androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1).
                    int flags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1);
                    // Modes 1 and 3 break out of the switch and return Unit from the final
                    // statement, rather than returning inside their case.
                    ComponentsKt.hintText(text, composer, flags);
                    break;
                }
            case 2:
                {
                    androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
                    if ((((Integer) obj2).intValue() & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        long size = androidx.compose.ui.unit.TextUnitKt.getSp(16);
                        long color = ThemeConstants.textColor;
                        // This is the same call as mode 0, except for a 16 sp size,
                        // ThemeConstants.textColor in the color slot and different fixed flag
                        // values.
                        v1_2.b(text, null, color, size, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3456, 0, 131058);
                    }
                    return kotlin.Unit.INSTANCE;
                }
            case 3:
                {
                    androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
                    ((Integer) obj2).intValue();
                    int flags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1);
                    ComponentsKt.infoNote(text, composer, flags);
                    break;
                }
            default:
                {
                    // Any mode outside 0 to 3 repeats mode 0 exactly, so an unknown mode still
                    // draws 15 sp text.
                    androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
                    if ((((Integer) obj2).intValue() & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        long size = androidx.compose.ui.unit.TextUnitKt.getSp(15);
                        v1_2.b(text, null, 0L, size, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131062);
                    }
                    return kotlin.Unit.INSTANCE;
                }
        }
        return kotlin.Unit.INSTANCE;
    }
}
