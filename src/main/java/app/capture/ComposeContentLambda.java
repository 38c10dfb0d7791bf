/*
 * Renders the import UI for one PdfPageSelection, choosing by kind between ImportScreen and
 * ImportContent. Kind 0 honours Compose's skip check, while the other kinds always draw.
 */
package app.capture;

public final class ComposeContentLambda implements kotlin.jvm.functions.Function2 {
    public final int kind;
    public final PdfPageSelection content;

    /**
     * The one-argument form fixes kind at 0, the skippable ImportScreen path.
     */
    public ComposeContentLambda(PdfPageSelection content) {
        this.kind = 0;
        this.content = content;
    }

    public ComposeContentLambda(PdfPageSelection content, int ignored, int kind) {
        this.kind = kind;
        this.content = content;
    }

    @Override
    public final Object invoke(Object composerObject, Object changed) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        // The first argument must be a Composer and the second an Integer, or a ClassCastException
        // is thrown.
        Integer num = (Integer) changed;
        switch (kind) {
            case 0:
                // ImportScreen is skipped only when the low two bits of the int equal 2 and
                // composer.getSkipping() is true.
                if ((num.intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Example: an incoming 2 while the composer is skipping skips the screen. An
                    // incoming 3, or 2 while not skipping, draws ImportScreen with the fixed flags
                    // 8 rather than the incoming value.
                    PdfImportScreensKt.ImportScreen(this.content, composer, 8);
                }
                return kotlin.Unit.INSTANCE;
            // Kinds 1 and 2 ignore the incoming int and always pass androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(9). Kind 2 draws
            // ImportContent instead of ImportScreen.
            case 1:
                {
                    num.intValue();
                    int flags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(9);
                    PdfImportScreensKt.ImportScreen(this.content, composer, flags);
                    break;
                }
            default:
                {
                    num.intValue();
                    int flags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(9);
                    PdfImportScreensKt.ImportContent(this.content, composer, flags);
                    break;
                }
        }
        // Kind 1 and every higher kind break to here, so every path returns Unit.
        return kotlin.Unit.INSTANCE;
    }
}
