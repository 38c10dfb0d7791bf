package app.ui2;

import lb.m_2;
import n0.d_2;
import n0.p_2;
import z0.q_2;
import zb.a_2;
import zb.e_2;

/**
 * Callback that draws ComponentsKt.iconTextButton with the captured title, count, style, checked
 * flag and toggle handler.
 */
public final class ToggleRenderer implements e_2 {
   public final String title;
   public final int count;
   public final q_2 style;
   public final boolean checked;
   public final a_2 onToggle;

   public ToggleRenderer(String title, int count, q_2 style, boolean checked, a_2 onToggle, int changed) {
      this.title = title;
      this.count = count;
      this.style = style;
      this.checked = checked;
      this.onToggle = onToggle;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      p_2 composer = (p_2)composerArg;
      ((Number)changedArg).intValue();
      // d_2.S always gets 1 here, whatever changedArg holds.
      ComponentsKt.iconTextButton(this.title, this.count, this.style, this.checked, this.onToggle, composer, d_2.S(1));
      return m_2.a;
   }
}
