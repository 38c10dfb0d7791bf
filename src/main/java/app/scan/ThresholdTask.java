package app.scan;

import java.util.function.IntConsumer;

/**
 * Divides the shadow out of one page row per call: a pixel as bright as its shadow map becomes
 * white, and darkness below it is stretched by factor.
 */
public final class ThresholdTask implements IntConsumer {
  public final int width;
  public final byte[] gray;
  public final byte[] shadow;
  public final float factor;
  public final byte[] output;

  public ThresholdTask(int width, byte[] gray, byte[] shadow, float factor, byte[] output) {
    this.width = width;
    this.gray = gray;
    this.shadow = shadow;
    this.factor = factor;
    this.output = output;
  }

  @Override
  public final void accept(int y) {
    int row = y * width;
    for (int x = 0; x < width; x++) {
      int darkness = Math.max(0, (shadow[row + x] & 0xFF) - (gray[row + x] & 0xFF));
      output[row + x] = (byte) Math.max(0, Math.min(255, Math.round(255 - darkness * factor)));
    }
  }
}
