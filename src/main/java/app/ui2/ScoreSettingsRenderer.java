/*
 * Draws ComponentsKt.iconBadge with a stored int, modifier and scale whenever it is invoked with a
 * Composer.
 */
package app.ui2;

import kotlin.Unit;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import kotlin.jvm.functions.Function2;

public final class ScoreSettingsRenderer implements Function2 {
   public final int rowIndex;
   public final Modifier paintState;
   public final float scale;
   /**
    * Used not as a size but as the base of the change mask, with its lowest bit set, so 2 becomes
    * 3.
    */
   public final int width;
   /**
    * Passed unchanged as iconBadge's final int argument.
    */
   public final int height;

   public ScoreSettingsRenderer(int rowIndex, Modifier paintState, float scale, int width, int height) {
      this.rowIndex = rowIndex;
      this.paintState = paintState;
      this.scale = scale;
      this.width = width;
      this.height = height;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Number)changedArg).intValue();
      ComponentsKt.iconBadge(this.rowIndex, this.paintState, this.scale, composer, RecomposeScopeImplKt.updateChangedFlags(this.width | 1), this.height);
      return Unit.INSTANCE;
   }
}
