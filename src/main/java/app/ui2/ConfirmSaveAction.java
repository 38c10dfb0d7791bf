/*
 * Validates the song name typed into a dialog and, when it passes, starts a scan in the shared
 * SongsFragment and closes the activity. It reads name, tempo and beat from Compose MutableState
 * holders and writes any error text back into errorMessage, leaving the screen open on failure.
 */
package app.ui2;

import com.sc.scorecreator.PhotoSheetMusicRecognizerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.capture.PdfPageSelection;
import ha.ClipTimeMapper;
import app.score.SongsFragment;
import androidx.compose.ui.focus.FocusManager;
import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import androidx.compose.runtime.MutableState;
import kotlin.jvm.functions.Function0;

public final class ConfirmSaveAction implements Function0 {
   public final FocusManager sheetState;
   public final PdfPageSelection dialogModel;
   /**
    * Copied into a new list, then into an ArrayList, before being handed to startScanning.
    */
   public final List existingNames;
   public final String title;
   public final MutableState nameInput;
   public final MutableState errorMessage;
   public final MutableState tempoState;
   public final MutableState beatState;

   public ConfirmSaveAction(FocusManager sheetState, PdfPageSelection dialogModel, List existingNames, String title, MutableState nameInput, MutableState errorMessage, MutableState tempoState, MutableState beatState) {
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
      // Focus is cleared before any check, so this happens on success and failure alike.
      this.sheetState.clearFocus(false);
      // The trimmed copy becomes the saved name, but the disallowed check below reads the raw,
      // untrimmed value.
      String name = StringsKt.trim((CharSequence) (String)this.nameInput.getValue()).toString();
      PdfPageSelection model = this.dialogModel;
      List disallowed = model.notAllowedCharacters;
      boolean hasDisallowed;
      // Looks for any disallowed character in the entered name
      search: {
         Iterable iterable = (Iterable)disallowed;
         boolean isCollection = iterable instanceof Collection;
         hasDisallowed = false;
         if (isCollection && ((Collection)iterable).isEmpty()) {
            hasDisallowed = false;
         } else {
            Iterator iterator = iterable.iterator();

            while(true) {
               if (!iterator.hasNext()) {
                  break search;
               }

               // Uses a case-sensitive contains, and an empty disallowed list leaves hasDisallowed
               // false.
               if (StringsKt.contains((CharSequence) (String)this.nameInput.getValue(), (CharSequence) (String)iterator.next(), false)) {
                  hasDisallowed = true;
                  break search;
               }
            }
         }
      }

      // Emptiness wins over bad characters: input "  " trims to "" and shows emptyNameMessage even
      // if spaces are disallowed.
      if (name.length() == 0) {
         this.errorMessage.setValue(model.emptyNameMessage);
      } else if (hasDisallowed) {
         model = this.dialogModel;
         String format = model.invalidCharsMessageFormat;
         // Lists every disallowed string, space-separated with no limit, so ["/", ":"] becomes "/
         // :" filled into the format.
         Object[] args = new Object[]{CollectionsKt.joinToString((Iterable)disallowed, " ", "", "", -1, "...", null)};
         this.errorMessage.setValue(String.format(format, Arrays.copyOf(args, args.length)));
      } else {
         ClipTimeMapper host = (ClipTimeMapper)model.validator;
         List names = CollectionsKt.toList((Iterable)this.existingNames);
         // The float tempo is truncated, so 120.9 becomes 120.
         int tempo = (int)((Number)this.tempoState.getValue()).floatValue();
         ((Number)this.beatState.getValue()).intValue();
         SongsFragment fragment = SongsFragment.instance;
         if (fragment != null) {
            // With no fragment instance the scan is not started, yet the activity still finishes
            // below.
            fragment.startScanning(new ArrayList(names), tempo, name, this.title);
         }

         ((PhotoSheetMusicRecognizerActivity)host.owner).finish();
      }

      return Unit.INSTANCE;
   }
}
