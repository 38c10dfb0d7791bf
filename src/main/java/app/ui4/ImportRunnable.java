/*
 * Runs one of two deferred jobs, picked by mode. Mode 0 opens the document at the Uri, restores a
 * song backup from it under name, reloads the SongLibrary, and then sends the outcome to the UI
 * thread with runOnUiThread. Any other mode asks a TrackListView to show its loop menu for the
 * list in payload, anchored to the view in viewTarget. All inputs are fixed at construction and
 * cast inside run.
 */
package app.ui4;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import app.loops.SongFileUtils;
import app.loops.SongLibrary;
import app.loops.UiTask;
import app.score.TrackListView;
import com.sc.scorecreator.SongImportingActivity;

import java.io.InputStream;
import java.util.ArrayList;

public final class ImportRunnable implements Runnable {
   public final int mode;
   /**
    * Activity, Dialog and View all implement KeyEvent.Callback. That lets this field hold an
    * activity or a list view, and viewTarget hold a dialog or an anchor view.
    */
   public final KeyEvent.Callback callbackTarget;
   public final Object payload;
   public final String name;
   public final KeyEvent.Callback viewTarget;

   public ImportRunnable(KeyEvent.Callback callbackTarget, Object payload, String name, KeyEvent.Callback viewTarget, int mode) {
      this.mode = mode;
      this.callbackTarget = callbackTarget;
      this.payload = payload;
      this.name = name;
      this.viewTarget = viewTarget;
   }

   @Override
   public final void run() {
      int mode = this.mode;
      KeyEvent.Callback viewTarget = this.viewTarget;
      String name = this.name;
      Object payload = this.payload;
      KeyEvent.Callback callbackTarget = this.callbackTarget;
      switch(mode) {
         case 0:
            SongImportingActivity activity = (SongImportingActivity)callbackTarget;
            Uri uri = (Uri)payload;
            AlertDialog dialog = (AlertDialog)viewTarget;
            boolean success;
            try {
               // try-with-resources closes the stream even when the restore or the reload throws.
               try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                  SongFileUtils.restoreBackup(stream, name);
                  SongLibrary.getInstance().reloadSongs();
               }
               success = true;
            } catch (Exception exception) {
               exception.printStackTrace();
               success = false;
            }

            // The progress dialog and the result go to a UiTask on the UI thread, so that UI work
            // stays off this thread.
            activity.runOnUiThread(new UiTask(activity, dialog, success, 2));
            break;
         default:
            ((TrackListView)callbackTarget).showLoopMenu((ArrayList)payload, name, (View)viewTarget);
      }

   }
}
