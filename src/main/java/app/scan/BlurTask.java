package app.scan;

import java.util.function.IntConsumer;

/**
 * Processes one row of a flat image array per call, looking at the rows around it; {@code mode}
 * selects the filter.
 */
public final class BlurTask implements IntConsumer {
  public final int mode;
  public final int radius;
  public final int height;
  public final int width;
  public final Object source;
  public final Object output;

  public BlurTask(int radius, int height, int width, Object source, Object output, int mode) {
    this.mode = mode;
    this.radius = radius;
    this.height = height;
    this.width = width;
    this.source = source;
    this.output = output;
  }

  /** Mode 60: the brightest value of each pixel's 3x3 neighbourhood. */
  public BlurTask(byte[] source, int height, byte[] output, int width, int mode) {
    this(1, height, width, source, output, mode);
  }

  @Override
  public final void accept(int i) {
    int startRow = Math.max(0, i - radius);
    int endRow = Math.min(height - 1, i + radius);
    switch (mode) {
      case 2: {
        // Sets a pixel when any pixel within radius rows above or below is set.
        final boolean[] src = (boolean[]) source;
        final boolean[] dst = (boolean[]) output;
        for (int x = 0; x < width; x++) {
          boolean set = false;
          for (int r = startRow; r <= endRow && !set; r++) {
            set = src[r * width + x];
          }
          dst[i * width + x] = set;
        }
        return;
      }
      case 60: {
        final byte[] src = (byte[]) source;
        final byte[] dst = (byte[]) output;
        for (int x = 0; x < width; x++) {
          int brightest = 0;
          for (int r = startRow; r <= endRow; r++) {
            for (int c = Math.max(0, x - radius); c <= Math.min(width - 1, x + radius); c++) {
              brightest = Math.max(brightest, src[r * width + c] & 0xFF);
            }
          }
          dst[i * width + x] = (byte) brightest;
        }
        return;
      }
      default: {
        // The brightest value within radius pixels along the column.
        final byte[] src = (byte[]) source;
        final byte[] dst = (byte[]) output;
        for (int x = 0; x < width; x++) {
          int brightest = 0;
          for (int r = startRow; r <= endRow; r++) {
            brightest = Math.max(brightest, src[r * width + x] & 0xFF);
          }
          dst[i * width + x] = (byte) brightest;
        }
      }
    }
  }
}
