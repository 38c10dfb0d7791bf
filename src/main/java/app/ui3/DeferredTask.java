package app.ui3;

import android.os.Handler;
import android.os.Looper;

import app.web.Timeline;

import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.helper.AudioStretchHelper;
import com.sc.scorecreator.render.helper.SongPlayer64;

/**
 * Runs one action chosen by kind. For kind 1 the target is another DeferredTask, whose own target
 * is the SongPlayer64.
 */
public final class DeferredTask implements Runnable
{
      // Selects the branch in run(); target's type depends on it
      public final int kind;
      public final Object target;

      public DeferredTask(final Object target, final int kind)
      {
         this.kind = kind;
         this.target = target;
      }

      @Override
      public final void run()
      {
         switch (kind)
         {
            case 0:  AdSignalUtils.showAlertDialog(SongEditingActivity.instance, (String) target, null); break;
            // stopRequested is checked again on the main thread, so a stop that arrives during
            // preparation still prevents playback.
            case 1:  if (!((SongPlayer64)((DeferredTask)target).target).stopRequested) ((SongPlayer64)((DeferredTask)target).target).startPlayback(); break;
            default:
               // Prepare playback, then start it on the main thread
               final SongPlayer64 player = (SongPlayer64)target;
               // Preparing and rendering run on the calling thread; only the start is handed to
               // the main looper.
               if (!player.prepared) player.prepare();
               // Render the stretched audio tracks, if any
               if (!player.stopRequested && !player.score.audioTracks.isEmpty()) AudioStretchHelper.renderStretches(player.score, new Timeline(player.score));
               // Run on UI thread
               new Handler(Looper.getMainLooper()).post(new DeferredTask(this, 1));
         }
      }
}
