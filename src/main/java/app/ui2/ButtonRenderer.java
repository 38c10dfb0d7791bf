/*
 * Holds a text and an enabled flag, and when invoked with a Composer calls ComponentsKt.iconCard
 * with them and the constant mask 49 run through updateChangedFlags.
 */
package app.ui2;

public final class ButtonRenderer implements kotlin.jvm.functions.Function2 {

    public final String text;
    public final boolean enabled;

    /**
     * The flags argument is accepted but not stored, so invoke always uses the fixed mask.
     */
    public ButtonRenderer(String text, int flags, boolean enabled) {
        this.text = text;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        ((Integer) changedObject).intValue();
        int changedFlags =
                androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(49);
        ComponentsKt.iconCard(
                this.text, this.enabled, composer, changedFlags);
        return kotlin.Unit.INSTANCE;
    }
}
