package app.ui2;

import lb.m_2;
import n0.d_2;
import n0.p_2;
import z0.q_2;
import zb.e_2;

/**
 * Two-argument callback that draws ComponentsKt.iconBadge with the values captured at
 * construction.
 */
public final class ScoreSettingsRenderer implements e_2 {
   public final int rowIndex;
   public final q_2 paintState;
   public final float scale;
   public final int width;
   public final int height;

   public ScoreSettingsRenderer(int rowIndex, q_2 paintState, float scale, int width, int height) {
      this.rowIndex = rowIndex;
      this.paintState = paintState;
      this.scale = scale;
      this.width = width;
      this.height = height;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      p_2 composer = (p_2)composerArg;
      ((Number)changedArg).intValue();
      // width is ORed with 1 before d_2.S, so 4 becomes 5 and 5 stays 5.
      ComponentsKt.iconBadge(this.rowIndex, this.paintState, this.scale, composer, d_2.S(this.width | 1), this.height);
      return m_2.a;
   }
}
