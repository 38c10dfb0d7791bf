package app.ui2;

import lb.m_2;
import n0.d_2;
import n0.p_2;
import z0.q_2;
import zb.a_2;
import zb.e_2;

/**
 * Callback that draws ComponentsKt.textButton with the captured text, time, style, primary flag
 * and click handler.
 */
public final class RowRenderer implements e_2 {
   public final String text;
   public final long timeMs;
   public final q_2 style;
   public final boolean primary;
   public final a_2 onClick;
   public final int flags;
   public final int padding;

   public RowRenderer(String text, long timeMs, q_2 style, boolean primary, a_2 onClick, int flags, int padding) {
      this.text = text;
      this.timeMs = timeMs;
      this.style = style;
      this.primary = primary;
      this.onClick = onClick;
      this.flags = flags;
      this.padding = padding;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      p_2 composer = (p_2)composerArg;
      ((Number)changedArg).intValue();
      // flags is ORed with 1 before d_2.S, so 6 becomes 7; padding is passed unchanged.
      ComponentsKt.textButton(this.text, this.timeMs, this.style, this.primary, this.onClick, composer, d_2.S(this.flags | 1), this.padding);
      return m_2.a;
   }
}
