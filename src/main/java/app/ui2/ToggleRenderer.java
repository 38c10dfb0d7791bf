/*
 * Replays a title, count, modifier, checked flag and toggle callback into
 * ComponentsKt.iconTextButton each time it is invoked with a Composer, returning Unit.
 */
package app.ui2;

import kotlin.Unit;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ToggleRenderer implements Function2 {
   public final String title;
   public final int count;
   public final Modifier style;
   /**
    * Fixed at construction, and invoking does not change it.
    */
   public final boolean checked;
   public final Function0 onToggle;

   public ToggleRenderer(String title, int count, Modifier style, boolean checked, Function0 onToggle, int changed) {
      this.title = title;
      this.count = count;
      this.style = style;
      this.checked = checked;
      this.onToggle = onToggle;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      // The first argument must be a Composer, or this cast throws ClassCastException.
      Composer composer = (Composer)composerArg;
      ((Number)changedArg).intValue();
      // Always uses updateChangedFlags(1) as the change mask.
      ComponentsKt.iconTextButton(this.title, this.count, this.style, this.checked, this.onToggle, composer, RecomposeScopeImplKt.updateChangedFlags(1));
      return Unit.INSTANCE;
   }
}
