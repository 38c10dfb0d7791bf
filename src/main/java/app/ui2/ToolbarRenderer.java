/*
 * Puts one of two containers behind the Function2 Composer interface. Mode 0 calls
 * ComponentsKt.bottomSheetContainer and any other mode calls ComponentsKt.panelSection, each with
 * the stored Modifier and composable lambda.
 */
package app.ui2;

public final class ToolbarRenderer implements kotlin.jvm.functions.Function2 {

    public final int mode;
    public final androidx.compose.ui.Modifier state;
    public final androidx.compose.runtime.internal.ComposableLambdaImpl callback;

    /**
     * The flags argument is not stored; only mode decides the branch.
     */
    public ToolbarRenderer(
            androidx.compose.ui.Modifier state, androidx.compose.runtime.internal.ComposableLambdaImpl callback, int flags, int mode) {
        this.mode = mode;
        this.state = state;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        ((Integer) changedObject).intValue();
        switch (this.mode) {
            case 0:
                // Both branches pass the constant mask 49 through updateChangedFlags. Each casts
                // the ComposableLambdaImpl to Function2 to match the callee's parameter type.
                int changedFlags =
                        androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(49);
                ComponentsKt.bottomSheetContainer(this.state, (kotlin.jvm.functions.Function2) this.callback, composer, changedFlags);
                break;
            default:
                int changedFlags2 =
                        androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(49);
                ComponentsKt.panelSection(this.state, (kotlin.jvm.functions.Function2) this.callback, composer, changedFlags2);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
