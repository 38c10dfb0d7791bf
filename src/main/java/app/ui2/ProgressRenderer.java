/*
 * Captures an int, a text, a boolean, a no-argument callback and two int masks, so that
 * ComponentsKt.iconToggleButton can be invoked again through the Function2 Composer interface.
 */
package app.ui2;

public final class ProgressRenderer implements kotlin.jvm.functions.Function2 {

    public final int level;
    public final String text;
    public final boolean indeterminate;
    public final kotlin.jvm.functions.Function0 content;
    public final int flags;
    public final int changed;

    public ProgressRenderer(
            int level, String text, boolean indeterminate, kotlin.jvm.functions.Function0 content, int flags, int changed) {
        this.level = level;
        this.text = text;
        this.indeterminate = indeterminate;
        this.content = content;
        this.flags = flags;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        ((Integer) changedObject).intValue();
        // The stored flags get their lowest bit forced on before updateChangedFlags, so 0 becomes
        // 1. changed goes through unaltered as the final argument.
        int changedFlags =
                androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
        ComponentsKt.iconToggleButton(
                this.level,
                this.text,
                this.indeterminate,
                this.content,
                composer,
                changedFlags,
                this.changed);
        return kotlin.Unit.INSTANCE;
    }
}
