/*
 * Media completion hook for an accompaniment preview player that clears its previews and then
 * signals stop through the player's callback.
 */
package app.ui3;

import android.media.MediaPlayer;

import com.sc.scorecreator.render.helper.AccompanimentPreviewPlayer;

public final class PreviewCompletionListener implements MediaPlayer.OnCompletionListener
{
   public final AccompanimentPreviewPlayer player;

      public PreviewCompletionListener(final AccompanimentPreviewPlayer player)
      {
         this.player = player;
      }

      @Override
      public final void onCompletion(final MediaPlayer playback)
      {
         // Only react to the media player currently previewing
         if (player.player == playback)
         {
            // Previews are cleared before onStop runs, so the callback sees them already gone.
            player.clearPreviews();
            player.callback.onStop();
         }
      }
}
