/*
 * Wraps a call to ComponentsKt.upgradeDialog as a two-argument function of a Composer and a
 * changed mask. The stored border color, content and background functions can then be handed back
 * to upgradeDialog each time the composition runs this lambda again.
 */
package app.ui2;

public final class BoxRenderer implements kotlin.jvm.functions.Function2 {

    public final long borderColor;
    public final kotlin.jvm.functions.Function0 content;
    public final kotlin.jvm.functions.Function0 background;
    public final int flags;

    public BoxRenderer(
            long borderColor, kotlin.jvm.functions.Function0 content, kotlin.jvm.functions.Function0 background, int flags) {
        this.borderColor = borderColor;
        this.content = content;
        this.background = background;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        ((Integer) changedObject).intValue();
        // The mask passed on is the stored flags with the lowest bit forced on, then run through
        // updateChangedFlags; for example, flags 6 becomes 7.
        int changedFlags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
        long borderColor = this.borderColor;
        kotlin.jvm.functions.Function0 content = this.content;
        kotlin.jvm.functions.Function0 background = this.background;
        ComponentsKt.upgradeDialog(borderColor, content, background, composer, changedFlags);
        return kotlin.Unit.INSTANCE;
    }
}
