package app.ui2;

import lb.m_2;
import n0.d_2;
import n0.p_2;
import zb.a_2;
import zb.e_2;

/**
 * Callback that draws ComponentsKt.optionButton with the captured label, three flags and click
 * handler.
 */
public final class CardRenderer implements e_2 {
   public final String label;
   public final boolean enabled;
   public final boolean checked;
   public final boolean selected;
   public final a_2 onClick;
   public final int flags;

   public CardRenderer(String label, boolean enabled, boolean checked, boolean selected, a_2 onClick, int flags) {
      this.label = label;
      this.enabled = enabled;
      this.checked = checked;
      this.selected = selected;
      this.onClick = onClick;
      this.flags = flags;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      p_2 composer = (p_2)composerArg;
      ((Number)changedArg).intValue();
      // flags is ORed with 1 before d_2.S, so 8 becomes 9.
      ComponentsKt.optionButton(this.label, this.enabled, this.checked, this.selected, this.onClick, composer, d_2.S(this.flags | 1));
      return m_2.a;
   }
}
