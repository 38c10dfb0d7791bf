package app.ui2;

import lb.m_2;
import n0.d_2;
import n0.p_2;
import zb.a_2;
import zb.e_2;

/**
 * Callback that draws ComponentsKt.confirmDialog with the captured titles, flags and click
 * handlers.
 */
public final class ButtonRenderer2 implements e_2 {
   public final String title;
   public final String subtitle;
   public final boolean primary;
   public final boolean secondary;
   public final a_2 onClick;
   public final a_2 onLongClick;
   public final int flags;

   public ButtonRenderer2(String title, String subtitle, boolean primary, boolean secondary, a_2 onClick, a_2 onLongClick, int changed, int flags) {
      this.title = title;
      this.subtitle = subtitle;
      this.primary = primary;
      this.secondary = secondary;
      this.onClick = onClick;
      this.onLongClick = onLongClick;
      this.flags = flags;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      p_2 composer = (p_2)composerArg;
      ((Number)changedArg).intValue();
      // d_2.S gets 1; the stored flags go as the last argument, unchanged.
      ComponentsKt.confirmDialog(this.title, this.subtitle, this.primary, this.secondary, this.onClick, this.onLongClick, composer, d_2.S(1), this.flags);
      return m_2.a;
   }
}
