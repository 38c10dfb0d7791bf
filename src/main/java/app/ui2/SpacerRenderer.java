/*
 * Captures one int so that ComponentsKt.blurLevelBars can be invoked again with a Composer and
 * mask 1 run through updateChangedFlags; the constructor's flags argument is not stored.
 */
package app.ui2;

public final class SpacerRenderer implements kotlin.jvm.functions.Function2 {

    public final int size;

    public SpacerRenderer(int size, int flags) {
        this.size = size;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        ((Integer) changedObject).intValue();
        int changedFlags =
                androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1);
        ComponentsKt.blurLevelBars(this.size, composer, changedFlags);
        return kotlin.Unit.INSTANCE;
    }
}
