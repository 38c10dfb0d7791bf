/*
 * Keeps the text, a long value, modifier, primary flag and click handler for
 * ComponentsKt.textButton and draws it with them each time it is invoked with a Composer.
 */
package app.ui2;

import kotlin.Unit;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class RowRenderer implements Function2 {
   public final String text;
   public final long timeMs;
   public final Modifier style;
   public final boolean primary;
   public final Function0 onClick;
   /**
    * Base of the change mask, with its lowest bit forced on, so 0 becomes 1.
    */
   public final int flags;
   /**
    * Passed unchanged as textButton's last int argument, after the change mask.
    */
   public final int padding;

   public RowRenderer(String text, long timeMs, Modifier style, boolean primary, Function0 onClick, int flags, int padding) {
      this.text = text;
      this.timeMs = timeMs;
      this.style = style;
      this.primary = primary;
      this.onClick = onClick;
      this.flags = flags;
      this.padding = padding;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Number)changedArg).intValue();
      ComponentsKt.textButton(this.text, this.timeMs, this.style, this.primary, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1), this.padding);
      return Unit.INSTANCE;
   }
}
