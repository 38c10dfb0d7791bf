package app.capture;

import android.graphics.Bitmap;

public final class BitmapContent implements zb.e_2 {
    public final Bitmap bitmap;
    public final int pageIndex;
    public final boolean enabled;
    public final zb.a_2 onClick;

    /**
     * The trailing int is not stored.
     */
    public BitmapContent(Bitmap bitmap, int i, boolean flag, zb.a_2 actionCallback, int i2) {
        this.bitmap = bitmap;
        this.pageIndex = i;
        this.enabled = flag;
        this.onClick = actionCallback;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        n0.p_2 composer = (n0.p_2) obj;
        ((Integer) obj2).intValue();
        // The incoming int is ignored, and PageThumbnail always gets n0.d_2.S(1).
        int flags = n0.d_2.S(1);
        PdfImportScreens.PageThumbnail(bitmap, pageIndex, enabled, onClick, composer, flags);
        return lb.m_2.a;
    }
}
