/*
 * Shrinks a row-major 8-bit gray image by box averaging: each accept call fills only output row y,
 * reading source, so separate calls write no shared cells.
 */
package app.scan;

import java.util.function.IntConsumer;

/** Shrinks a gray image one output row per call, each output pixel the mean of its source area. */
public final class ResizeTask implements IntConsumer {
  public final int height;
  public final int newHeight;
  public final int newWidth;
  public final int width;
  public final byte[] source;
  public final byte[] output;

  public ResizeTask(int height, int newHeight, int newWidth, int width, byte[] source, byte[] output) {
    this.height = height;
    this.newHeight = newHeight;
    this.newWidth = newWidth;
    this.width = width;
    this.source = source;
    this.output = output;
  }

  @Override
  public final void accept(int y) {
    // Output row y covers source rows y0 up to y1 exclusive; the long product avoids int overflow,
    // and max keeps at least one row, e.g. height 1000, newHeight 300, y 1 gives rows 3 to 5.
    int y0 = (int) ((long) y * height / newHeight);
    int y1 = Math.max(y0 + 1, (int) ((long) (y + 1) * height / newHeight));
    for (int x = 0; x < newWidth; x++) {
      int x0 = (int) ((long) x * width / newWidth);
      int x1 = Math.max(x0 + 1, (int) ((long) (x + 1) * width / newWidth));
      long sum = 0;
      for (int sy = y0; sy < y1; sy++) {
        for (int sx = x0; sx < x1; sx++) {
          // Masking reads each byte as 0 to 255, so the mean stays in that range.
          sum += source[sy * width + sx] & 0xFF;
        }
      }
      output[y * newWidth + x] = (byte) (sum / ((long) (y1 - y0) * (x1 - x0)));
    }
  }
}
