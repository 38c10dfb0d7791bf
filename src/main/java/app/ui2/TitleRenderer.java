/*
 * Captures an int, a text, an untyped style, a two-argument and a three-argument function, and two
 * int masks. Together they let ComponentsKt.iconTitleRow be invoked again through the Function2
 * Composer interface.
 */
package app.ui2;


public final class TitleRenderer implements kotlin.jvm.functions.Function2 {

    public final int level;
    public final String text;
    public final Object style;
    public final kotlin.jvm.functions.Function2 content;
    public final kotlin.jvm.functions.Function3 modifier;
    public final int flags;
    public final int changed;

    public TitleRenderer(
            int level, String text, Object style,
            kotlin.jvm.functions.Function2 content,
            kotlin.jvm.functions.Function3 modifier,
            int flags, int changed) {
        this.level = level;
        this.text = text;
        this.style = style;
        this.content = content;
        this.modifier = modifier;
        this.flags = flags;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        ((Integer) changedObject).intValue();
        // The stored flags are passed with their lowest bit set, so 2 becomes 3, and run through
        // updateChangedFlags. changed is forwarded unaltered as the last argument, and the
        // composer's incoming changed value is not consulted.
        int changedFlags =
                androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
        ComponentsKt.iconTitleRow(
                this.level,
                this.text,
                this.style,
                this.content,
                this.modifier,
                composer,
                changedFlags,
                this.changed);
        return kotlin.Unit.INSTANCE;
    }
}
