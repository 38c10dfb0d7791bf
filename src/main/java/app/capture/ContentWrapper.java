/*
 * Draws the page-selection section. Nine values are captured at construction, and on each Compose
 * invocation they go to PdfImportScreensKt.PageSelectionSection in the constructor's order,
 * together with the Composer taken from the first argument.
 */
package app.capture;

import java.util.List;

public final class ContentWrapper implements kotlin.jvm.functions.Function2 {
    public final boolean showLimitHint;
    public final kotlin.jvm.functions.Function0 onUpgrade;
    /**
     * onSelect and onUpgrade are only forwarded, and neither is called by this class.
     */
    public final kotlin.jvm.functions.Function1 onSelect;
    public final int selectedCount;
    public final int maxPages;
    /**
     * selectedPages, selectedCount and maxPages are forwarded as given. Any agreement between
     * them, such as the count fitting within maxPages, is left to whoever builds this object.
     */
    public final kotlin.ranges.IntRange selectedPages;
    public final List images;
    public final int pageCount;

    /**
     * The last int is not stored. Argument order differs from field order: pageCount follows the list,
     * then selectedPages, selectedCount and maxPages.
     */
    public ContentWrapper(List images, int pageCount, kotlin.ranges.IntRange selectedPages, int selectedCount, int maxPages, boolean showLimitHint, kotlin.jvm.functions.Function0 onUpgrade, kotlin.jvm.functions.Function1 onSelect, int ignored) {
        this.images = images;
        this.pageCount = pageCount;
        this.selectedPages = selectedPages;
        this.selectedCount = selectedCount;
        this.maxPages = maxPages;
        this.showLimitHint = showLimitHint;
        this.onUpgrade = onUpgrade;
        this.onSelect = onSelect;
    }

    @Override
    public final Object invoke(Object composerObject, Object changed) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        ((Integer) changed).intValue();
        // The incoming int is ignored; the flags are always androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1572871).
        int flags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1572871);
        // The argument order here matches the constructor's, not the field declarations. If either
        // is reordered, the values must still line up with PageSelectionSection's parameter order.
        PdfImportScreensKt.PageSelectionSection(this.images, pageCount, selectedPages, selectedCount, maxPages, showLimitHint, onUpgrade, onSelect, composer, flags);
        return kotlin.Unit.INSTANCE;
    }
}
