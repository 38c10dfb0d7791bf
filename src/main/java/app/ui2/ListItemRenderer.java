package app.ui2;

import java.util.ArrayList;

import lb.m_2;
import n0.d_2;
import n0.p_2;
import zb.c_2;
import zb.e_2;

/**
 * Callback that draws ComponentsKt.songNameEditor with the captured label, options, selection and
 * handlers.
 */
public final class ListItemRenderer implements e_2 {
   public final String label;
   public final c_2 onClick;
   public final ArrayList options;
   public final int selected;
   public final c_2 onChange;

   public ListItemRenderer(String label, c_2 onClick, ArrayList options, int selected, c_2 onChange, int changed) {
      this.label = label;
      this.onClick = onClick;
      this.options = options;
      this.selected = selected;
      this.onChange = onChange;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      p_2 composer = (p_2)composerArg;
      ((Number)changedArg).intValue();
      // The passed flag value is fixed rather than taken from changedArg.
      ComponentsKt.songNameEditor(this.label, this.onClick, this.options, this.selected, this.onChange, composer, d_2.S(24625));
      return m_2.a;
   }
}
