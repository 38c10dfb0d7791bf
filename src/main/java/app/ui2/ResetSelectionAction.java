/*
 * When invoked, reports the stored int to onValue and then sets the shared MutableState to false,
 * in that order, returning Unit.
 */
package app.ui2;

import kotlin.Unit;
import androidx.compose.runtime.MutableState;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ResetSelectionAction implements Function0 {
   public final Function1 onValue;
   public final int value;
   public final MutableState state;

   public ResetSelectionAction(Function1 onValue, int value, MutableState state) {
      this.onValue = onValue;
      this.value = value;
      this.state = state;
   }

   @Override
   public final Object invoke() {
      Integer boxedValue = this.value;
      // The callback runs before the state change, so it still sees the state's previous value.
      this.onValue.invoke(boxedValue);
      Boolean hidden = false;
      this.state.setValue(hidden);
      return Unit.INSTANCE;
   }
}
