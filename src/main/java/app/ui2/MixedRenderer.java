/*
 * Serves two composables from one class: kind 0 draws ComponentsKt.songFolderPicker and kind 1
 * draws ComponentsKt.guideDialog. Each constructor fixes kind and the runtime types of data,
 * callback and extra, and invoke casts them back on that basis.
 */
package app.ui2;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.Unit;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import kotlin.jvm.functions.Function2;

public final class MixedRenderer implements Function2 {
   public final int kind;
   public final Serializable data;
   public final kotlin.Function callback;
   public final Object extra;
   /**
    * Its meaning depends on kind: a position argument for songFolderPicker, but the base of the
    * change mask for guideDialog.
    */
   public final int index;

   public MixedRenderer(ArrayList data, int index, kotlin.jvm.functions.Function1 callback, Modifier extra, int changed) {
      // kind 0 means data is an ArrayList, callback a kotlin.jvm.functions.Function1 and extra a Modifier.
      this.kind = 0;
      this.data = data;
      this.index = index;
      this.callback = callback;
      this.extra = extra;
   }

   public MixedRenderer(String data, kotlin.jvm.functions.Function0 callback, androidx.compose.runtime.internal.ComposableLambdaImpl extra, int index) {
      // kind 1 means data is a String, callback a kotlin.jvm.functions.Function0 and extra a androidx.compose.runtime.internal.ComposableLambdaImpl.
      this.kind = 1;
      this.data = data;
      this.callback = callback;
      this.extra = extra;
      this.index = index;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      // Only the two constructors set kind, so the default branch always sees kind 1 and its field
      // types.
      switch(this.kind) {
         case 0:
            ArrayList folders = (ArrayList)this.data;
            kotlin.jvm.functions.Function1 onPick = (kotlin.jvm.functions.Function1)this.callback;
            Modifier modifier = (Modifier)this.extra;
            Composer composer = (Composer)composerArg;
            ((Number)changedArg).intValue();
            // The picker receives index unchanged and a fixed mask of updateChangedFlags(1).
            ComponentsKt.songFolderPicker(folders, this.index, onPick, modifier, composer, RecomposeScopeImplKt.updateChangedFlags(1));
            break;
         default:
            String text = (String)this.data;
            kotlin.jvm.functions.Function0 onDismiss = (kotlin.jvm.functions.Function0)this.callback;
            // The stored ComposableLambdaImpl is passed as guideDialog's Function2 content.
            androidx.compose.runtime.internal.ComposableLambdaImpl content = (androidx.compose.runtime.internal.ComposableLambdaImpl)this.extra;
            Composer dialogComposer = (Composer)composerArg;
            ((Number)changedArg).intValue();
            // Here index has its lowest bit set before updateChangedFlags, so 4 becomes 5 and 5
            // stays 5.
            ComponentsKt.guideDialog(text, onDismiss, (Function2) content, dialogComposer, RecomposeScopeImplKt.updateChangedFlags(this.index | 1));
      }

      return Unit.INSTANCE;
   }
}
