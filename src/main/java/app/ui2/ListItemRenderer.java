/*
 * Replays a label, two callbacks, an option list and a selected position into
 * ComponentsKt.songNameEditor each time it is invoked with a Composer.
 */
package app.ui2;

import java.util.ArrayList;

import kotlin.Unit;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ListItemRenderer implements Function2 {
   public final String label;
   public final Function1 onClick;
   /**
    * Handed over as the same ArrayList reference, so later changes to it by the caller are visible
    * here.
    */
   public final ArrayList options;
   public final int selected;
   public final Function1 onChange;

   public ListItemRenderer(String label, Function1 onClick, ArrayList options, int selected, Function1 onChange, int changed) {
      this.label = label;
      this.onClick = onClick;
      this.options = options;
      this.selected = selected;
      this.onChange = onChange;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Number)changedArg).intValue();
      // Uses the fixed mask updateChangedFlags(24625) regardless of changedArg.
      ComponentsKt.songNameEditor(this.label, this.onClick, this.options, this.selected, this.onChange, composer, RecomposeScopeImplKt.updateChangedFlags(24625));
      return Unit.INSTANCE;
   }
}
