package app.anim;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * Static interpolators are built once on class load; two n4.a_2 instances differ by a static
 * argument.
 */
public abstract class Interpolators {
  public static final DecelerateInterpolator decelerate;
  public static final n4.a_2 emphasized;
  public static final n4.a_2 standard;
  public static final n4.a_2 emphasizedDecelerate;

  static {
    new LinearInterpolator();
    emphasized = new n4.a_2(n4.a_2.d);
    standard = new n4.a_2();
    emphasizedDecelerate = new n4.a_2(n4.a_2.e);
    decelerate = new DecelerateInterpolator();
  }
}
