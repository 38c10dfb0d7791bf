package app.capture;

public final class ComposeContentLambda implements kotlin.jvm.functions.Function2 {
    public final int kind;
    public final PdfPageSelection content;

    /**
     * This constructor always selects kind 0.
     */
    public ComposeContentLambda(PdfPageSelection pdfPageSelection) {
        this.kind = 0;
        this.content = pdfPageSelection;
    }

    /**
     * The middle int is not stored; only the last one selects the kind.
     */
    public ComposeContentLambda(PdfPageSelection pdfPageSelection, int i, int i2) {
        this.kind = i2;
        this.content = pdfPageSelection;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
        Integer num = (Integer) obj2;
        switch (i) {
            case 0:
                // ImportScreen is skipped only when the low two bits of the int equal 2 and
                // composer.getSkipping() is true.
                if ((num.intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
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
                    int flags2 = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(9);
                    PdfImportScreensKt.ImportContent(this.content, composer, flags2);
                    break;
                }
        }
        return kotlin.Unit.INSTANCE;
    }
}
