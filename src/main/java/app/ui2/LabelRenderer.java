/*
 * Captures a label, a long value, an enabled flag and two int masks, so that
 * ComponentsKt.statusMessage can be invoked again through the Function2 Composer interface.
 */
package app.ui2;

public final class LabelRenderer implements kotlin.jvm.functions.Function2 {

    public final String label;
    public final long value;
    public final boolean enabled;
    public final int style;
    public final int changed;

    public LabelRenderer(
            String label, long value, boolean enabled, int style, int changed) {
        this.label = label;
        this.value = value;
        this.enabled = enabled;
        this.style = style;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        ((Integer) changedObject).intValue();
        // style supplies the changed mask with its lowest bit set, so 8 becomes 9. The changed
        // field is forwarded untouched as the last argument.
        int changedFlags =
                androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.style | 1);
        ComponentsKt.statusMessage(
                this.label, this.value, this.enabled, composer, changedFlags, this.changed);
        return kotlin.Unit.INSTANCE;
    }
}
