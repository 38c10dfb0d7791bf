/*
 * Turns a stored kind code into a fixed Boolean and hands it to a one-argument callback when
 * invoked, returning Unit.
 */
package app.ui2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class BooleanCallbackAction implements Function0 {
   public final int kind;
   public final Function1 callback;

   public BooleanCallbackAction(Function1 callback, int kind) {
      this.kind = kind;
      this.callback = callback;
   }

   @Override
   public final Object invoke() {
      int currentKind = this.kind;
      Function1 target = this.callback;
      Boolean value;
      // Kinds 1 and 2 pass true, while kind 0 and any other code pass false, so a kind of 5 sends
      // false.
      switch(currentKind) {
         case 0:
            value = false;
            break;
         case 1:
            value = true;
            break;
         case 2:
            value = true;
            break;
         default:
            value = false;
            break;
      }

      target.invoke(value);
      return Unit.INSTANCE;
   }
}
