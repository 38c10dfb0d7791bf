package app.scan;

import java.util.function.IntConsumer;

/**
 * Processes one row of a flat image array per call; {@code mode} selects the filter.
 */
public final class ImageFilterTask implements IntConsumer {
  /**
   * Each call handles row i and writes only that row, so rows can run in parallel.
   */
  public final int mode;
  public final int count;
  public final int span;
  public final Object first;
  public final Object second;

  public ImageFilterTask(int count, int span, Object first, Object second, int mode) {
    this.mode = mode;
    this.count = count;
    this.span = span;
    this.first = first;
    this.second = second;
  }

  /**
   * Same fields as above with the arguments in a different order.
   */
  public ImageFilterTask(int count, boolean[] first, int span, boolean[] second, int mode) {
    this.mode = mode;
    this.count = count;
    this.first = first;
    this.span = span;
    this.second = second;
  }

  @Override
  public final void accept(int i) {
    switch (mode) {
      case 0: {
        // Marks the centre of every window of 2 * span + 1 set pixels.
        final var src = (boolean[]) first;
        final var dst = (boolean[]) second;
        final int w = count;
        int startIndex = i * w;
        int consecutive = 0;
        for (int x = 0; x < w; x++) {
          if (src[startIndex + x]) {
            consecutive++;
          } else {
            // A clear pixel restarts the count, so only unbroken runs qualify.
            consecutive = 0;
          }
          int maskStart = x - span;
          if (consecutive >= span * 2 + 1 && maskStart >= 0 && maskStart < w) {
            // With span 2, set pixels 0 to 4 mark pixel 2; a longer run marks each further centre.
            dst[maskStart + startIndex] = true;
          }
        }
        return;
      }
      case 1: {
        // Widens every set pixel by span + 1 on both sides.
        final var grown = (boolean[]) first;
        final var output = (boolean[]) second;
        final int width = count;
        int startIndex = i * width;
        for (int x = 0; x < width; x++) {
          if (grown[startIndex + x]) {
            int start = Math.max(0, x - span - 1);
            int end = Math.min(width - 1, span + x + 1);
            for (; start <= end; start++) {
              output[startIndex + start] = true;
            }
          }
        }
        return;
      }
      case 2: {
        // Sets a pixel when it or a vertical neighbour is set in the source. Here count is the
        // height and span the width.
        final var output = (boolean[]) first;
        final var source = (boolean[]) second;
        // The first and last rows use themselves as the missing neighbour.
        final int startRow = Math.max(0, i - 1);
        final int endRow = Math.min(count - 1, i + 1);
        for (int x = 0; x < span; x++) {
          int idx = i * span + x;
          output[idx] = source[startRow * span + x] || source[idx] || source[span * endRow + x];
        }
        return;
      }
      case 3: {
        // Widens every set pixel by span on both sides.
        final var image = (boolean[]) first;
        final var output = (boolean[]) second;
        final int width = count;
        int startIndex = i * width;
        for (int x = 0; x < width; x++) {
          if (image[startIndex + x]) {
            int start = Math.max(0, x - span);
            int end = Math.min(width - 1, span + x);
            for (; start <= end; start++) {
              output[startIndex + start] = true;
            }
          }
        }
        return;
      }
      default: {
        // The brightest value within span pixels along the row.
        final var src = (byte[]) first;
        final var dst = (byte[]) second;
        final int width = count;
        final int row = i * width;
        for (int x = 0; x < width; x++) {
          int regionStart = Math.max(0, x - span);
          int regionEnd = Math.min(width - 1, span + x);
          // Values are read unsigned through & 0xFF, so 0 is the lowest start.
          int brightest = 0;
          for (; regionStart <= regionEnd; regionStart++) {
            int pixelValue = src[row + regionStart] & 0xFF;
            if (pixelValue > brightest) {
              brightest = pixelValue;
            }
          }
          dst[row + x] = (byte) brightest;
        }
        return;
      }
    }
  }
}
