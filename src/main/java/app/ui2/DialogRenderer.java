package app.ui2;

import java.util.List;

import lb.m_2;
import n0.d_2;
import n0.p_2;
import zb.a_2;
import zb.c_2;
import zb.e_2;

/**
 * Callback that draws ComponentsKt.photoStrip with the captured items, index, selection flags and
 * four handlers.
 */
public final class DialogRenderer implements e_2 {
   public final List items;
   public final int index;
   public final boolean selectable;
   public final boolean multi;
   public final c_2 onSelect;
   public final c_2 onDismiss;
   public final a_2 onConfirm;
   public final a_2 onCancel;

   public DialogRenderer(List items, int index, boolean selectable, boolean multi, c_2 onSelect, c_2 onDismiss, a_2 onConfirm, a_2 onCancel, int changed) {
      this.items = items;
      this.index = index;
      this.selectable = selectable;
      this.multi = multi;
      this.onSelect = onSelect;
      this.onDismiss = onDismiss;
      this.onConfirm = onConfirm;
      this.onCancel = onCancel;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      p_2 composer = (p_2)composerArg;
      ((Number)changedArg).intValue();
      // A fixed value goes to d_2.S, so changedArg has no effect on the call.
      ComponentsKt.photoStrip(this.items, this.index, this.selectable, this.multi, this.onSelect, this.onDismiss, this.onConfirm, this.onCancel, composer, d_2.S(1572865));
      return m_2.a;
   }
}
