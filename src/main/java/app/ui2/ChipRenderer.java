package app.ui2;

import lb.m_2;
import n0.d_2;
import n0.p_2;
import z0.q_2;
import zb.a_2;
import zb.e_2;

/**
 * Callback that draws ComponentsKt.chipButton with the captured label, state flags, style, icon,
 * weight and click handler.
 */
public final class ChipRenderer implements e_2 {
   public final String label;
   public final boolean enabled;
   public final q_2 style;
   public final Integer icon;
   public final float weight;
   public final boolean visible;
   public final a_2 onClick;

   public ChipRenderer(String label, boolean enabled, q_2 style, Integer icon, float weight, boolean visible, a_2 onClick, int changed) {
      this.label = label;
      this.enabled = enabled;
      this.style = style;
      this.icon = icon;
      this.weight = weight;
      this.visible = visible;
      this.onClick = onClick;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      p_2 composer = (p_2)composerArg;
      ((Number)changedArg).intValue();
      // The flag value is fixed at 1 and does not come from changedArg.
      ComponentsKt.chipButton(this.label, this.enabled, this.style, this.icon, this.weight, this.visible, this.onClick, composer, d_2.S(1));
      return m_2.a;
   }
}
