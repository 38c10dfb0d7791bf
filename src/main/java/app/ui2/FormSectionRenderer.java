/*
 * Captures the dialog model, item list, three callbacks and an enabled flag, then draws
 * ComponentsKt.photoScanContent with them each time it is invoked with a Composer.
 */
package app.ui2;

import java.util.List;

import app.capture.PdfPageSelection;
import kotlin.Unit;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class FormSectionRenderer implements Function2 {
   /**
    * Forwarded first, ahead of the list, matching photoScanContent's parameter order.
    */
   public final PdfPageSelection dialogModel;
   public final List items;
   public final Function1 onSelect;
   public final Function1 onCancel;
   /**
    * Fifth argument, placed between the cancel and confirm callbacks.
    */
   public final boolean enabled;
   public final Function1 onConfirm;

   public FormSectionRenderer(PdfPageSelection dialogModel, List items, Function1 onSelect, Function1 onCancel, boolean enabled, Function1 onConfirm, int changed) {
      this.dialogModel = dialogModel;
      this.items = items;
      this.onSelect = onSelect;
      this.onCancel = onCancel;
      this.enabled = enabled;
      this.onConfirm = onConfirm;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Number)changedArg).intValue();
      // The change mask is the constant updateChangedFlags(199737), and the incoming changedArg
      // does not alter it.
      ComponentsKt.photoScanContent(this.dialogModel, this.items, this.onSelect, this.onCancel, this.enabled, this.onConfirm, composer, RecomposeScopeImplKt.updateChangedFlags(199737));
      return Unit.INSTANCE;
   }
}
