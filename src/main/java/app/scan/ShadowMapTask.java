/*
 * Maps each page pixel's centre back into the small map and blends the four nearest small pixels
 * by their distances; each call writes only its own row of output, so rows can be filled in any
 * order.
 */
package app.scan;

import java.util.function.IntConsumer;

/** Scales the small shadow map up to the page, one page row per call, by bilinear sampling. */
public final class ShadowMapTask implements IntConsumer {
  public final int smallHeight;
  public final double scaleY;
  public final int width;
  public final int smallWidth;
  public final double scaleX;
  public final byte[] source;
  public final byte[] output;

  public ShadowMapTask(int smallHeight, double scaleY, int width, int smallWidth, double scaleX,
                       byte[] source, byte[] output) {
    this.smallHeight = smallHeight;
    this.scaleY = scaleY;
    this.width = width;
    this.smallWidth = smallWidth;
    this.scaleX = scaleX;
    this.source = source;
    this.output = output;
  }

  @Override
  public final void accept(int y) {
    // Pixel-centre mapping clamped to the map's edge: with scaleY 0.25, y 5 gives 5.5 * 0.25 - 0.5
    // = 0.875, so y0 is 0, y1 is 1 and wy is 0.875; on the last small row y1 stays equal to y0.
    double fy = Math.max(0.0, Math.min(smallHeight - 1, (y + 0.5) * scaleY - 0.5));
    int y0 = (int) fy;
    int y1 = Math.min(smallHeight - 1, y0 + 1);
    double wy = fy - y0;
    for (int x = 0; x < width; x++) {
      double fx = Math.max(0.0, Math.min(smallWidth - 1, (x + 0.5) * scaleX - 0.5));
      int x0 = (int) fx;
      int x1 = Math.min(smallWidth - 1, x0 + 1);
      double wx = fx - x0;
      // The & 0xFF reads each byte as 0-255; the blended value is rounded back into a byte when it
      // is stored.
      double top = (source[y0 * smallWidth + x0] & 0xFF) * (1 - wx) + (source[y0 * smallWidth + x1] & 0xFF) * wx;
      double bottom = (source[y1 * smallWidth + x0] & 0xFF) * (1 - wx) + (source[y1 * smallWidth + x1] & 0xFF) * wx;
      output[y * width + x] = (byte) Math.round(top * (1 - wy) + bottom * wy);
    }
  }
}
