/*
 * Holds a long, two floats, a modifier and an action callback, and forwards them in that order to
 * ComponentsKt.circleIconButton each time it is invoked with a Composer.
 */
package app.ui2;

import kotlin.Unit;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class SliderRenderer implements Function2 {
   public final long durationMs;
   public final float offset;
   public final Modifier paintState;
   public final float elevation;
   public final Function0 onAction;

   public SliderRenderer(long durationMs, float offset, Modifier paintState, float elevation, Function0 onAction, int changed) {
      this.durationMs = durationMs;
      this.offset = offset;
      this.paintState = paintState;
      this.elevation = elevation;
      this.onAction = onAction;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Number)changedArg).intValue();
      // The change mask is the fixed updateChangedFlags(24625), and changedArg is only cast and
      // unboxed, so a non-Number value throws ClassCastException.
      ComponentsKt.circleIconButton(this.durationMs, this.offset, this.paintState, this.elevation, this.onAction, composer, RecomposeScopeImplKt.updateChangedFlags(24625));
      return Unit.INSTANCE;
   }
}
