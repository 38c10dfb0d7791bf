package app.ui2;

import lb.m_2;
import zb.a_2;
import zb.c_2;

/**
 * Action that hands a fixed Boolean to the callback according to kind.
 */
public final class BooleanCallbackAction implements a_2 {
   public final int kind;
   public final c_2 callback;

   public BooleanCallbackAction(c_2 callback, int kind) {
      this.kind = kind;
      this.callback = callback;
   }

   @Override
   public final Object invoke() {
      int currentKind = this.kind;
      c_2 target = this.callback;
      Boolean value;
      // Kinds 1 and 2 send true; 0 and any other kind, such as 5, send false.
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
      return m_2.a;
   }
}
