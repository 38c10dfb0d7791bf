/*
 * Replays a stored label, three flags and a click handler into ComponentsKt.optionButton whenever
 * it is invoked with a Composer.
 */
package app.ui2;

import kotlin.Unit;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class CardRenderer implements Function2 {
   public final String label;
   public final boolean enabled;
   public final boolean checked;
   public final boolean selected;
   public final Function0 onClick;
   /**
    * Base for the change mask: invoke sets its lowest bit, so 6 becomes 7 and 7 stays 7 before
    * updateChangedFlags.
    */
   public final int flags;

   public CardRenderer(String label, boolean enabled, boolean checked, boolean selected, Function0 onClick, int flags) {
      this.label = label;
      this.enabled = enabled;
      this.checked = checked;
      this.selected = selected;
      this.onClick = onClick;
      this.flags = flags;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Number)changedArg).intValue();
      // The incoming changedArg is only unboxed, and the mask sent on comes from flags.
      ComponentsKt.optionButton(this.label, this.enabled, this.checked, this.selected, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
      return Unit.INSTANCE;
   }
}
