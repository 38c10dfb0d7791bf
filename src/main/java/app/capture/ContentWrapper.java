package app.capture;

import java.util.List;

public final class ContentWrapper implements kotlin.jvm.functions.Function2 {
    public final boolean flag;
    public final kotlin.jvm.functions.Function0 onToggle;
    public final kotlin.jvm.functions.Function1 onChange;
    public final int first;
    public final int last;
    public final kotlin.ranges.IntRange range;
    public final List items;
    public final int index;

    /**
     * The last int is not stored. Argument order differs from field order: index follows the list,
     * then range, first and last.
     */
    public ContentWrapper(List list, int i, kotlin.ranges.IntRange intRange, int i2, int i3, boolean flag, kotlin.jvm.functions.Function0 actionCallback, kotlin.jvm.functions.Function1 function1, int i4) {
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
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
        ((Integer) obj2).intValue();
        // The incoming int is ignored; the flags are always androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1572871).
        int flags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1572871);
        PdfImportScreensKt.PageSelectionSection(this.items, index, range, first, last, flag, onToggle, onChange, composer, flags);
        return kotlin.Unit.INSTANCE;
    }
}
