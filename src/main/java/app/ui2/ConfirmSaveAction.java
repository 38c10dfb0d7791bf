package app.ui2;

import com.sc.scorecreator.PhotoSheetMusicRecognizerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.capture.PdfPageSelection;
import app.media.ClipTimeMapper;
import app.score.SongsFragment;
import e1.g_2;
import hc.j_2;
import lb.m_2;
import mb.k;
import n0.x0_2;
import zb.a_2;

/**
 * Save action for the name dialog. It checks the entered name, starts scanning on the current
 * SongsFragment, then finishes the activity.
 */
public final class ConfirmSaveAction implements a_2 {
   public final g_2 sheetState;
   public final PdfPageSelection dialogModel;
   public final List existingNames;
   public final String title;
   public final x0_2 nameInput;
   public final x0_2 errorMessage;
   public final x0_2 tempoState;
   public final x0_2 beatState;

   public ConfirmSaveAction(g_2 sheetState, PdfPageSelection dialogModel, List existingNames, String title, x0_2 nameInput, x0_2 errorMessage, x0_2 tempoState, x0_2 beatState) {
      this.sheetState = sheetState;
      this.dialogModel = dialogModel;
      this.existingNames = existingNames;
      this.title = title;
      this.nameInput = nameInput;
      this.errorMessage = errorMessage;
      this.tempoState = tempoState;
      this.beatState = beatState;
   }

   @Override
   public final Object invoke() {
      g_2.a(this.sheetState);
      String name = j_2.T((String)this.nameInput.getValue()).toString();
      PdfPageSelection model = this.dialogModel;
      List disallowed = model.notAllowedCharacters;
      boolean hasDisallowed;
      // Looks for any disallowed character in the entered name
      search: {
         Iterable iterable = (Iterable)disallowed;
         boolean isCollection = iterable instanceof Collection;
         hasDisallowed = false;
         // An empty disallowed list skips the loop, so no name can fail this check.
         if (isCollection && ((Collection)iterable).isEmpty()) {
            hasDisallowed = false;
         } else {
            Iterator iterator = iterable.iterator();

            while(true) {
               if (!iterator.hasNext()) {
                  break search;
               }

               // The raw input value is tested here, not the processed name from above.
               if (j_2.E((String)this.nameInput.getValue(), (String)iterator.next())) {
                  hasDisallowed = true;
                  break search;
               }
            }
         }
      }

      // The empty-name error wins over the disallowed-character error when both apply.
      if (name.length() == 0) {
         this.errorMessage.setValue(model.emptyNameMessage);
      } else if (hasDisallowed) {
         model = this.dialogModel;
         String format = model.invalidCharsMessageFormat;
         Object[] args = new Object[]{k.S((Iterable)disallowed, " ", null, null, null, 62)};
         this.errorMessage.setValue(String.format(format, Arrays.copyOf(args, args.length)));
      } else {
         ClipTimeMapper host = (ClipTimeMapper)model.validator;
         List names = k.b0((Iterable)this.existingNames);
         // The cast truncates toward zero, so a tempo of 119.9 becomes 119.
         int tempo = (int)((Number)this.tempoState.getValue()).floatValue();
         ((Number)this.beatState.getValue()).intValue();
         SongsFragment fragment = SongsFragment.instance;
         // With no SongsFragment instance no scan starts, but the activity still finishes below.
         if (fragment != null) {
            fragment.startScanning(new ArrayList(names), tempo, name, this.title);
         }

         ((PhotoSheetMusicRecognizerActivity)host.activity).finish();
      }

      return m_2.a;
   }
}
