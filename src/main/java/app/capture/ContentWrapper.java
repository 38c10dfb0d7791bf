package app.capture;

import java.util.List;

public final class ContentWrapper implements zb.e_2 {
    public final boolean flag;
    public final zb.a_2 onToggle;
    public final zb.c_2 onChange;
    public final int first;
    public final int last;
    public final ec.g_2 range;
    public final List items;
    public final int index;

    /**
     * The last int is not stored. Argument order differs from field order: index follows the list,
     * then range, first and last.
     */
    public ContentWrapper(List list, int i, ec.g_2 intRange, int i2, int i3, boolean flag, zb.a_2 actionCallback, zb.c_2 function1, int i4) {
        this.items = list;
        this.index = i;
        this.range = intRange;
        this.first = i2;
        this.last = i3;
        this.flag = flag;
        this.onToggle = actionCallback;
        this.onChange = function1;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        n0.p_2 composer = (n0.p_2) obj;
        ((Integer) obj2).intValue();
        // The incoming int is ignored; the flags are always n0.d_2.S(1572871).
        int flags = n0.d_2.S(1572871);
        PdfImportScreens.PageSelectionContent(this.items, index, range, first, last, flag, onToggle, onChange, composer, flags);
        return lb.m_2.a;
    }
}
