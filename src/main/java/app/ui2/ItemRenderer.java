/*
 * Captures a title, a selected flag and an id, so that ComponentsKt.infoBanner can be invoked
 * again with a Composer and the constant mask 49 run through updateChangedFlags.
 */
package app.ui2;

public final class ItemRenderer implements kotlin.jvm.functions.Function2 {

    public final String title;
    public final boolean selected;
    public final long id;

    /**
     * The leading flags argument is not kept, and the others are stored in a different order from
     * the one they are passed in.
     */
    public ItemRenderer(
            int flags, long id, String title, boolean selected) {
        this.title = title;
        this.selected = selected;
        this.id = id;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        ((Integer) changedObject).intValue();
        int changedFlags =
                androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(49);
        ComponentsKt.infoBanner(
                this.title, this.selected, this.id, composer, changedFlags);
        return kotlin.Unit.INSTANCE;
    }
}
