package app.ui2;

import lb.m_2;
import n0.d_2;
import n0.p_2;
import z0.q_2;
import zb.a_2;
import zb.e_2;

/**
 * Callback that draws ComponentsKt.circleIconButton with the captured duration, offset, paint
 * state, elevation and action.
 */
public final class SliderRenderer implements e_2 {
   public final long durationMs;
   public final float offset;
   public final q_2 paintState;
   public final float elevation;
   public final a_2 onAction;

   public SliderRenderer(long durationMs, float offset, q_2 paintState, float elevation, a_2 onAction, int changed) {
      this.durationMs = durationMs;
      this.offset = offset;
      this.paintState = paintState;
      this.elevation = elevation;
      this.onAction = onAction;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      p_2 composer = (p_2)composerArg;
      ((Number)changedArg).intValue();
      // The flag value passed is fixed and does not depend on changedArg.
      ComponentsKt.circleIconButton(this.durationMs, this.offset, this.paintState, this.elevation, this.onAction, composer, d_2.S(24625));
      return m_2.a;
   }
}
