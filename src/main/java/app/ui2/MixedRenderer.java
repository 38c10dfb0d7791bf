package app.ui2;

import java.io.Serializable;
import java.util.ArrayList;

import lb.c_2;
import lb.m_2;
import n0.d_2;
import n0.p_2;
import z0.q_2;
import zb.e_2;

/**
 * One class serving two drawings. The constructor used sets kind, and invoke casts data, callback
 * and extra by that kind.
 */
public final class MixedRenderer implements e_2 {
   public final int kind;
   public final Serializable data;
   public final c_2 callback;
   public final Object extra;
   public final int index;

   public MixedRenderer(ArrayList data, int index, zb.c_2 callback, q_2 extra, int changed) {
      // kind 0 means data is an ArrayList, callback a zb.c_2 and extra a q_2.
      this.kind = 0;
      this.data = data;
      this.index = index;
      this.callback = callback;
      this.extra = extra;
   }

   public MixedRenderer(String data, zb.a_2 callback, v0.a_2 extra, int index) {
      // kind 1 means data is a String, callback a zb.a_2 and extra a v0.a_2.
      this.kind = 1;
      this.data = data;
      this.callback = callback;
      this.extra = extra;
      this.index = index;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      switch(this.kind) {
         case 0:
            ArrayList folders = (ArrayList)this.data;
            zb.c_2 onPick = (zb.c_2)this.callback;
            q_2 modifier = (q_2)this.extra;
            p_2 composer = (p_2)composerArg;
            ((Number)changedArg).intValue();
            ComponentsKt.songFolderPicker(folders, this.index, onPick, modifier, composer, d_2.S(1));
            break;
         default:
            String text = (String)this.data;
            zb.a_2 onDismiss = (zb.a_2)this.callback;
            v0.a_2 content = (v0.a_2)this.extra;
            p_2 dialogComposer = (p_2)composerArg;
            ((Number)changedArg).intValue();
            // index is ORed with 1 here, so 2 becomes 3.
            ComponentsKt.guideDialog(text, onDismiss, content, dialogComposer, d_2.S(this.index | 1));
      }

      return m_2.a;
   }
}
