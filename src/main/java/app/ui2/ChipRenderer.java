/*
 * Keeps the label, enabled state, modifier, optional icon, weight, visibility and click handler
 * for ComponentsKt.chipButton and passes them on in that order each time it is invoked with a
 * Composer.
 */
package app.ui2;

import kotlin.Unit;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ChipRenderer implements Function2 {
   public final String label;
   public final boolean enabled;
   public final Modifier style;
   /**
    * May be null, and it is forwarded as the Integer it is, with no unboxing here.
    */
   public final Integer icon;
   public final float weight;
   public final boolean visible;
   public final Function0 onClick;

   public ChipRenderer(String label, boolean enabled, Modifier style, Integer icon, float weight, boolean visible, Function0 onClick, int changed) {
      this.label = label;
      this.enabled = enabled;
      this.style = style;
      this.icon = icon;
      this.weight = weight;
      this.visible = visible;
      this.onClick = onClick;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Number)changedArg).intValue();
      // Uses the fixed mask updateChangedFlags(1) whatever changedArg holds, so the caller's mask
      // has no effect on the chip.
      ComponentsKt.chipButton(this.label, this.enabled, this.style, this.icon, this.weight, this.visible, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(1));
      return Unit.INSTANCE;
   }
}
