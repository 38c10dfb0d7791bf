package app.capture;

public final class ComposeContentLambda implements zb.e_2 {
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
        n0.p_2 composer = (n0.p_2) obj;
        Integer num = (Integer) obj2;
        switch (i) {
            case 0:
                // ImportScreen is skipped only when the low two bits of the int equal 2 and
                // composer.x() is true.
                if ((num.intValue() & 3) == 2 && composer.x()) {
                    composer.L();
                } else {
                    PdfImportScreens.ImportScreen(this.content, composer, 8);
                }
                return lb.m_2.a;
            // Kinds 1 and 2 ignore the incoming int and always pass n0.d_2.S(9). Kind 2 draws
            // ImportContent instead of ImportScreen.
            case 1:
                {
                    num.intValue();
                    int flags = n0.d_2.S(9);
                    PdfImportScreens.ImportScreen(this.content, composer, flags);
                    break;
                }
            default:
                {
                    num.intValue();
                    int flags2 = n0.d_2.S(9);
                    PdfImportScreens.ImportContent(this.content, composer, flags2);
                    break;
                }
        }
        return lb.m_2.a;
    }
}
