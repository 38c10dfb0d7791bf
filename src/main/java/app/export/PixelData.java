/*
 * Holds one pixel's red, green and blue bytes plus visible and selected flags.
 */
package app.export;

public final class PixelData {
  public byte red;
  public byte green;
  public byte blue;
  public boolean visible;
  public boolean selected;
}
