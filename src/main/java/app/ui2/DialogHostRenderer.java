package app.ui2;

import java.util.List;

import k0.v0_2;
import lb.m_2;
import n0.d_2;
import n0.l_2;
import n0.p_2;
import n0.x0_2;
import zb.a_2;
import zb.c_2;
import zb.e_2;

/**
 * Multi-purpose renderer. kind picks what first and second hold, and invoke casts them to match.
 */
public final class DialogHostRenderer implements e_2 {
   public final int kind;
   public final Object first;
   public final Object second;

   public DialogHostRenderer(Object first, Object second, int changed, int kind) {
      // Kinds 0 to 2 are named; any other value reaches the default branch, which needs an a_2 and
      // an x0_2.
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   public DialogHostRenderer(a_2 cb, x0_2 state) {
      // Kind 3 always uses the default branch: the click handler and state button.
      this.kind = 3;
      this.first = cb;
      this.second = state;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      String title;
      p_2 composer;
      boolean changed;
      List bitmaps;
      c_2 onSelect;
      switch(this.kind) {
         case 0:
            title = (String)this.first;
            e_2 content = (e_2)this.second;
            composer = (p_2)composerArg;
            ((Number)changedArg).intValue();
            ComponentsKt.sectionHeader(title, content, composer, d_2.S(49));
            break;
         case 1:
            bitmaps = (List)this.first;
            onSelect = (c_2)this.second;
            composer = (p_2)composerArg;
            ((Number)changedArg).intValue();
            ComponentsKt.bitmapGrid(bitmaps, onSelect, composer, d_2.S(1));
            break;
         case 2:
            title = (String)this.first;
            Accidental accidental = (Accidental)this.second;
            composer = (p_2)composerArg;
            ((Number)changedArg).intValue();
            ComponentsKt.titleWithCloseIcon(title, accidental, composer, d_2.S(49));
            break;
         default:
            a_2 onClick = (a_2)this.first;
            x0_2 state = (x0_2)this.second;
            composer = (p_2)composerArg;
            // Skips when nothing changed; otherwise remembers the click handler and draws the button
            if ((((Number)changedArg).intValue() & 3) != 2 || !composer.x()) {
               changed = composer.f(onClick);
               Object handler = composer.G();
               // A new VideoStopAction is built only when composer.f(onClick) is true or the
               // stored value is l_2.a; otherwise the stored handler is reused.
               if (changed || handler == l_2.a) {
                  handler = new VideoStopAction(1, state, onClick);
                  composer.Z(handler);
               }

               v0_2.d((a_2)handler, null, false, null, null, null, ComponentsKt.scanPhotoLambda, composer, 805306368);
            } else {
               composer.L();
            }
      }

      return m_2.a;
   }
}
