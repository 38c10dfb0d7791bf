/*
 * Stores two offsets, a scale and an action, so that ComponentsKt.proportionalBox can be invoked
 * again through the Function2 Composer interface. The changed mask is always 1, run through
 * updateChangedFlags.
 */
package app.ui2;

public final class FrameRenderer implements kotlin.jvm.functions.Function2 {

    public final float offsetX;
    public final float offsetY;
    public final float scale;
    public final kotlin.jvm.functions.Function2 action;

    /**
     * The flags argument is not stored; invoke never uses a stored mask.
     */
    public FrameRenderer(
            float offsetX, float offsetY, float scale, kotlin.jvm.functions.Function2 action, int flags) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
        this.action = action;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        ((Integer) changedObject).intValue();
        int changedFlags =
                androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1);
        float offsetX = this.offsetX;
        float offsetY = this.offsetY;
        float scale = this.scale;
        kotlin.jvm.functions.Function2 action = this.action;
        ComponentsKt.proportionalBox(offsetX, offsetY, scale, action, composer, changedFlags);
        return kotlin.Unit.INSTANCE;
    }
}
