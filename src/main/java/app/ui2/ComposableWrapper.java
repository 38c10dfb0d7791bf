/*
 * Adapts ComponentsKt.photoScanScreen to a two-argument Composer function, with the mode fixed by
 * the constructor that was used. Kind 0 is a body that may skip recomposition, and kind 1 always
 * composes with a forced changed mask.
 */
package app.ui2;

import app.capture.PdfPageSelection;

public final class ComposableWrapper implements kotlin.jvm.functions.Function2 {

    public final int kind;
    public final PdfPageSelection content;

    /**
     * Sets kind 0, the branch in invoke that can skip.
     */
    public ComposableWrapper(PdfPageSelection content) {
        this.kind = 0;
        this.content = content;
    }

    /**
     * The flags argument only selects kind 1; its value is not kept.
     */
    public ComposableWrapper(PdfPageSelection content, int flags) {
        this.kind = 1;
        this.content = content;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        int changed = ((Integer) changedObject).intValue();
        switch (this.kind) {
            case 0:
                // Skip the content when nothing changed and the composer allows skipping
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    ComponentsKt.photoScanScreen(
                            this.content, composer, 0);
                } else {
                    composer.skipToGroupEnd();
                }
                break;
            default:
                ((Integer) changedObject).intValue();
                // This branch ignores the incoming changed value and always passes mask 1 through
                // updateChangedFlags.
                int changedFlags =
                        androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1);
                ComponentsKt.photoScanScreen(
                        this.content, composer, changedFlags);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
