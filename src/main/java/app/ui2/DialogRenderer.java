/*
 * Stores eight values for ComponentsKt.photoStrip and replays them in the same order on each
 * invocation with a Composer.
 */
package app.ui2;

import java.util.List;

import kotlin.Unit;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class DialogRenderer implements Function2 {
   public final List items;
   /**
    * Forwarded as the second argument, and photoStrip decides what it means.
    */
   public final int index;
   public final boolean selectable;
   public final boolean multi;
   public final Function1 onSelect;
   /**
    * Both Function1 fields and both Function0 fields are passed straight through with no wrapping.
    */
   public final Function1 onDismiss;
   public final Function0 onConfirm;
   public final Function0 onCancel;

   public DialogRenderer(List items, int index, boolean selectable, boolean multi, Function1 onSelect, Function1 onDismiss, Function0 onConfirm, Function0 onCancel, int changed) {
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
      // A non-Composer argument fails here with ClassCastException.
      Composer composer = (Composer)composerArg;
      ((Number)changedArg).intValue();
      // The change mask passed on is always updateChangedFlags(1572865), independent of
      // changedArg, which is only cast and unboxed.
      ComponentsKt.photoStrip(this.items, this.index, this.selectable, this.multi, this.onSelect, this.onDismiss, this.onConfirm, this.onCancel, composer, RecomposeScopeImplKt.updateChangedFlags(1572865));
      return Unit.INSTANCE;
   }
}
