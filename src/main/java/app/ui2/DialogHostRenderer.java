/*
 * Dispatches on kind to one of four composable calls, treating first and second as the arguments
 * that kind needs. Kinds 0 to 2 forward straight to ComponentsKt helpers, while kind 3, built by
 * the two-argument constructor, draws a FilledIconButton whose click handler is kept in
 * composition memory.
 */
package app.ui2;

import java.util.List;

import androidx.compose.material3.IconButtonKt;
import kotlin.Unit;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class DialogHostRenderer implements Function2 {
   public final int kind;
   /**
    * Its type depends on kind: String for 0 and 2, List for 1, Function0 for 3.
    */
   public final Object first;
   /**
    * Holds the Function2 content for kind 0, the Function1 selector for 1, the Function0 close
    * handler for 2 and the MutableState for 3.
    */
   public final Object second;

   public DialogHostRenderer(Object first, Object second, int changed, int kind) {
      // Kinds 0 to 2 are named; any other value reaches the default branch, which needs an Function0 and
      // an MutableState.
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   /**
    * Shortcut for the icon-button case, fixing kind at 3.
    */
   public DialogHostRenderer(Function0 cb, MutableState state) {
      this.kind = 3;
      this.first = cb;
      this.second = state;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      String title;
      Composer composer;
      boolean changed;
      List bitmaps;
      Function1 onSelect;
      switch(this.kind) {
         case 0:
            title = (String)this.first;
            Function2 content = (Function2)this.second;
            composer = (Composer)composerArg;
            ((Number)changedArg).intValue();
            // Kinds 0 and 2 share updateChangedFlags(49), while kind 1 uses updateChangedFlags(1).
            ComponentsKt.sectionHeader(title, content, composer, RecomposeScopeImplKt.updateChangedFlags(49));
            break;
         case 1:
            bitmaps = (List)this.first;
            onSelect = (Function1)this.second;
            composer = (Composer)composerArg;
            ((Number)changedArg).intValue();
            ComponentsKt.bitmapGrid(bitmaps, onSelect, composer, RecomposeScopeImplKt.updateChangedFlags(1));
            break;
         case 2:
            title = (String)this.first;
            Function0 onClose = (Function0)this.second;
            composer = (Composer)composerArg;
            ((Number)changedArg).intValue();
            ComponentsKt.titleWithCloseIcon(title, onClose, composer, RecomposeScopeImplKt.updateChangedFlags(49));
            break;
         default:
            Function0 onClick = (Function0)this.first;
            MutableState state = (MutableState)this.second;
            composer = (Composer)composerArg;
            // Skips when nothing changed; otherwise remembers the click handler and draws the button
            if ((((Number)changedArg).intValue() & 3) != 2 || !composer.getSkipping()) {
               changed = composer.changed(onClick);
               Object handler = composer.rememberedValue();
               // A new VideoStopAction is built only when composer.changed(onClick) is true or the
               // stored value is Composer.Companion.getEmpty(); otherwise the stored handler is reused.
               if (changed || handler == Composer.Companion.getEmpty()) {
                  handler = new VideoStopAction(1, state, onClick);
                  composer.updateRememberedValue(handler);
               }

               // Only the handler, the content lambda and the composer are supplied, and the
               // remaining slots are null or false.
               IconButtonKt.FilledIconButton((Function0)handler, null, false, null, null, null, ComponentsKt.getScanPhotoLambda(), composer, 0, 62);
            } else {
               // Leaves the previously emitted button in place.
               composer.skipToGroupEnd();
            }
      }

      return Unit.INSTANCE;
   }
}
