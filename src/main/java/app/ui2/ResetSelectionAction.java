package app.ui2;

import lb.m_2;
import n0.x0_2;
import zb.a_2;
import zb.c_2;

/**
 * Action that reports the stored value, then sets the state to false.
 */
public final class ResetSelectionAction implements a_2 {
   public final c_2 onValue;
   public final int value;
   public final x0_2 state;

   public ResetSelectionAction(c_2 onValue, int value, x0_2 state) {
      this.onValue = onValue;
      this.value = value;
      this.state = state;
   }

   @Override
   public final Object invoke() {
      Integer boxedValue = this.value;
      // The callback runs before the state changes.
      this.onValue.invoke(boxedValue);
      Boolean hidden = false;
      this.state.setValue(hidden);
      return m_2.a;
   }
}
