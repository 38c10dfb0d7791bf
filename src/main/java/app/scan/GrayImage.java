package app.scan;

import android.graphics.Bitmap;

/** An 8-bit gray page, row by row. */
public final class GrayImage {
    public final int width;
    public final byte[] pixels;
    public final int height;

    public GrayImage(int width, byte[] pixels, int height) {
        this.width = width;
        this.pixels = pixels;
        this.height = height;
    }

    /** The luminance of a photo or rendered page, or null when the bitmap holds no pixels. */
    public static GrayImage fromBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] row = new int[width];
        byte[] gray = new byte[width * height];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                int luma = (77 * ((c >> 16) & 0xFF) + 150 * ((c >> 8) & 0xFF) + 29 * (c & 0xFF)) >> 8;
                gray[y * width + x] = (byte) luma;
            }
        }
        return new GrayImage(width, gray, height);
    }
}
