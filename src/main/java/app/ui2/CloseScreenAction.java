/*
 * Closes the photo recognizer screen reached through dialogModel.validator, whose owner must be a
 * PhotoSheetMusicRecognizerActivity. Action 0 only finishes the activity, while any other action
 * first tears down scan state held in static SongsFragment fields and then finishes.
 */
package app.ui2;

import android.view.View;

import com.sc.scorecreator.PhotoSheetMusicRecognizerActivity;

import app.capture.PdfPageSelection;
import ha.ClipTimeMapper;
import app.scan.ScanImagesHelper;
import app.score.SongsFragment;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CloseScreenAction implements Function0 {
   public final PdfPageSelection dialogModel;
   public final int action;

   public CloseScreenAction(PdfPageSelection dialogModel, int action) {
      this.action = action;
      this.dialogModel = dialogModel;
   }

   @Override
   public final Object invoke() {
      switch(this.action) {
         case 0:
            ((PhotoSheetMusicRecognizerActivity)((ClipTimeMapper)this.dialogModel.validator).owner).finish();
            break;
         default:
            // Stops any running scan before closing the screen
            OverlayHolder.clearOverlay();
            ClipTimeMapper host = (ClipTimeMapper)this.dialogModel.validator;
            SongsFragment fragment = SongsFragment.instance;
            // With no SongsFragment instance, only the overlay is cleared before finishing.
            if (fragment != null) {
               fragment.scanningProgressButton.setVisibility(View.GONE);
               ScanImagesHelper job = SongsFragment.currentJob;
               if (job != null) {
                  job.cancel();
                  // Cleared after cancel so that a later close finds no job to cancel again.
                  SongsFragment.currentJob = null;
               }

               fragment.scanProgress = -1;
               OverlayHolder.clearOverlay();
            }

            ((PhotoSheetMusicRecognizerActivity)host.owner).finish();
      }

      return Unit.INSTANCE;
   }
}
