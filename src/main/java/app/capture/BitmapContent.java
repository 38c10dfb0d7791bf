/*
 * Draws one page thumbnail. The bitmap, page index, enabled flag and click callback are captured
 * at construction and handed unchanged to PdfImportScreensKt.PageThumbnail each time Compose
 * invokes this two-argument lambda with a Composer.
 */
package app.capture;

import android.graphics.Bitmap;

public final class BitmapContent implements kotlin.jvm.functions.Function2 {
    public final Bitmap bitmap;
    public final int pageIndex;
    public final boolean enabled;
    public final kotlin.jvm.functions.Function0 onClick;

    public BitmapContent(Bitmap bitmap, int pageIndex, boolean enabled, kotlin.jvm.functions.Function0 onClick, int ignored) {
        this.bitmap = bitmap;
        this.pageIndex = pageIndex;
        this.enabled = enabled;
        this.onClick = onClick;
    }

    @Override
    public final Object invoke(Object composerObject, Object changed) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObject;
        ((Integer) changed).intValue();
        // The incoming int is ignored, and PageThumbnail always gets androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1).
        int flags = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(1);
        // The first argument must be a Composer, or a ClassCastException is thrown. onClick is
        // only passed along and is never called here.
        PdfImportScreensKt.PageThumbnail(bitmap, pageIndex, enabled, onClick, composer, flags);
        return kotlin.Unit.INSTANCE;
    }
}
