/*
 * A text label whose background is always swapped for a SectionKey drawable, so the key shape
 * draws behind the text. The drawable's fill color comes from any plain color background the
 * layout set, or the R.color.sc_key default otherwise. After that, setBackgroundColor recolors the
 * drawable's fill paint instead of replacing it, and setKeyImage puts an image into the same
 * drawable. Only the constructor that takes attributes builds the drawable; the one-argument
 * constructor leaves keyDrawable null.
 */
package com.sc.scorecreator.render.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sc.scorecreator.R;

import app.dialog.SectionKey;

public class KeyboardKeyLabel extends TextView {

  public KeyboardKeyLabel(Context context) {
    super(context);
  }

  /**
   * Stays null until applyKeyBackground runs, and that only happens in the attribute constructor.
   */
  public SectionKey keyDrawable;

  public KeyboardKeyLabel(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Runs after super(), so getBackground() already holds whatever background the layout
    // attributes set.
    applyKeyBackground();
    // Default to black text unless the layout sets a text color.
    if (attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor") == null) {
      setTextColor(Color.BLACK);
    }
  }

  public final void applyKeyBackground() {
    int fill;
    Drawable existing = getBackground();
    // A plain color background keeps its color in the new drawable; a null or any other drawable
    // falls back to the resource color.
    if (existing instanceof ColorDrawable) {
      fill = ((ColorDrawable) existing).getColor();
    } else {
      fill = getContext().getColor(R.color.sc_key);
    }
    keyDrawable = new SectionKey(getContext());
    Paint fillPaint = keyDrawable.fillPaint;
    // Repaints only when the color actually differs.
    if (fillPaint.getColor() != fill) {
      fillPaint.setColor(fill);
      keyDrawable.invalidateSelf();
    }
    super.setBackground(keyDrawable);
  }

  @Override
  public void setBackgroundColor(int color) {
    // No key drawable yet, so this behaves like an ordinary TextView.
    if (keyDrawable == null) {
      super.setBackgroundColor(color);
      return;
    }
    Paint fillPaint = keyDrawable.fillPaint;
    if (fillPaint.getColor() != color) {
      fillPaint.setColor(color);
      keyDrawable.invalidateSelf();
    }
    // Re-attaches the key drawable if some other background replaced it.
    if (getBackground() != keyDrawable) {
      super.setBackground(keyDrawable);
    }
  }

  /** Sets the image shown by the key drawable. */
  public void setKeyImage(Drawable image) {
    // Requires keyDrawable to exist, which means the attribute constructor must have run.
    keyDrawable.keyImage = image;
    keyDrawable.invalidateSelf();
  }
}
