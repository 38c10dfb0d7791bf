/*
 * Holds shared interpolator instances as static finals, all created once in the static initializer
 * so animations can reuse them instead of allocating their own. The field names differ from the
 * curve classes: emphasized is FastOutSlowIn, standard is FastOutLinearIn and emphasizedDecelerate
 * is LinearOutSlowIn.
 */
package app.anim;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * Static interpolators are built once on class load; the three lookup-table interpolators are
 * androidx FastOutSlowIn, FastOutLinearIn and LinearOutSlowIn.
 */
public abstract class Interpolators {
  public static final DecelerateInterpolator decelerate;
  public static final androidx.interpolator.view.animation.FastOutSlowInInterpolator emphasized;
  public static final androidx.interpolator.view.animation.FastOutLinearInInterpolator standard;
  public static final androidx.interpolator.view.animation.LinearOutSlowInInterpolator emphasizedDecelerate;

  static {
    new LinearInterpolator();
    emphasized = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();
    standard = new androidx.interpolator.view.animation.FastOutLinearInInterpolator();
    emphasizedDecelerate = new androidx.interpolator.view.animation.LinearOutSlowInInterpolator();
    // Built with the no-argument constructor, so it uses the default deceleration factor of 1.
    decelerate = new DecelerateInterpolator();
  }
}
