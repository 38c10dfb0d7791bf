/*
 * Holds the arguments for ComponentsKt.confirmDialog and replays them each time Compose calls it
 * with a Composer and a change mask.
 */
package app.ui2;

import kotlin.Unit;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ButtonRenderer2 implements Function2 {
   public final String title;
   public final String subtitle;
   public final boolean primary;
   public final boolean secondary;
   public final Function0 onClick;
   public final Function0 onLongClick;
   /**
    * Passed unchanged as the last argument of confirmDialog, separate from the change mask.
    */
   public final int flags;

   public ButtonRenderer2(String title, String subtitle, boolean primary, boolean secondary, Function0 onClick, Function0 onLongClick, int changed, int flags) {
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
      Composer composer = (Composer)composerArg;
      ((Number)changedArg).intValue();
      // The change mask is always updateChangedFlags(1), not the incoming changedArg, and the
      // first argument must be a Composer or the cast throws ClassCastException.
      ComponentsKt.confirmDialog(this.title, this.subtitle, this.primary, this.secondary, this.onClick, this.onLongClick, composer, RecomposeScopeImplKt.updateChangedFlags(1), this.flags);
      return Unit.INSTANCE;
   }
}
