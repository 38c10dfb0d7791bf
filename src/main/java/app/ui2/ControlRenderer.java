/*
 * Captures a Modifier, two floats and two int masks, so that ComponentsKt.pulseAnimation can be
 * invoked again through the Function2 Composer interface.
 */
package app.ui2;

public final class ControlRenderer implements kotlin.jvm.functions.Function2 {

    public final androidx.compose.ui.Modifier state;
    public final float x;
    public final float y;
    public final int flags;
    public final int changed;

    public ControlRenderer(
            androidx.compose.ui.Modifier state, float x, float y, int flags, int changed) {
        this.state = state;
        this.x = x;
        this.y = y;
        this.flags = flags;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        ((Integer) changedObject).intValue();
        // The stored flags get their lowest bit set before updateChangedFlags, so 4 becomes 5. The
        // second mask, changed, is forwarded untouched as the last argument.
        int changedFlags =
                androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
        ComponentsKt.pulseAnimation(
                this.state, this.x, this.y, composer, changedFlags, this.changed);
        return kotlin.Unit.INSTANCE;
    }
}
