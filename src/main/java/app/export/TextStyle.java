/*
 * A text string with its position, size, color and a ViewLayout held as font.
 */
package app.export;

import app.ui3.ViewLayout;

public final class TextStyle {
  public String text;
  public float x;
  public float y;
  public float width;
  public float height;
  public int color;
  public ViewLayout font;
}
