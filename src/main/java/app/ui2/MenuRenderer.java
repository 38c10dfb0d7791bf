/*
 * Captures a float, a one-argument callback, a closed float range and a Modifier, so that
 * ComponentsKt.blurSlider can be invoked again with a Composer and a fixed changed mask.
 */
package app.ui2;

public final class MenuRenderer implements kotlin.jvm.functions.Function2 {

    public final float size;
    public final kotlin.jvm.functions.Function1 onClick;
    public final kotlin.ranges.ClosedFloatingPointRange shape;
    public final androidx.compose.ui.Modifier state;

    /**
     * The flags argument is not stored.
     */
    public MenuRenderer(
            float size, kotlin.jvm.functions.Function1 onClick, kotlin.ranges.ClosedFloatingPointRange shape,
            androidx.compose.ui.Modifier state, int flags) {
        this.size = size;
        this.onClick = onClick;
        this.shape = shape;
        this.state = state;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        ((Integer) changedObject).intValue();
        // The constant 3121 is run through updateChangedFlags on every call, whatever changed
        // value the composer passes in.
        int changedFlags =
                androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(3121);
        ComponentsKt.blurSlider(
                this.size, this.onClick, this.shape, this.state, composer, changedFlags);
        return kotlin.Unit.INSTANCE;
    }
}
