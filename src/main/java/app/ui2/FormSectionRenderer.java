package app.ui2;

import java.util.List;

import app.capture.PdfPageSelection;
import lb.m_2;
import n0.d_2;
import n0.p_2;
import zb.c_2;
import zb.e_2;

/**
 * Callback that draws ComponentsKt.photoScanContent from the captured dialog model, items and
 * handlers.
 */
public final class FormSectionRenderer implements e_2 {
   public final PdfPageSelection dialogModel;
   public final List items;
   public final c_2 onSelect;
   public final c_2 onCancel;
   public final boolean enabled;
   public final c_2 onConfirm;

   public FormSectionRenderer(PdfPageSelection dialogModel, List items, c_2 onSelect, c_2 onCancel, boolean enabled, c_2 onConfirm, int changed) {
      this.dialogModel = dialogModel;
      this.items = items;
      this.onSelect = onSelect;
      this.onCancel = onCancel;
      this.enabled = enabled;
      this.onConfirm = onConfirm;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      p_2 composer = (p_2)composerArg;
      ((Number)changedArg).intValue();
      // A fixed value goes to d_2.S, whatever changedArg holds.
      ComponentsKt.photoScanContent(this.dialogModel, this.items, this.onSelect, this.onCancel, this.enabled, this.onConfirm, composer, d_2.S(199737));
      return m_2.a;
   }
}
