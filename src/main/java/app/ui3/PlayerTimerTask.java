/*
 * Timer task that passes its stored tick offset and length unchanged to continuePlayback, with
 * zero and true fixed between and after them. Both kind branches run identical code, so kind has
 * no effect on behavior.
 */
package app.ui3;

import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.TimerTask;

// Continues playback on the player unless it has been stopped
public final class PlayerTimerTask extends TimerTask
{
       public final int kind;

       public final SongPlayer64 player;

       public final int tickOffset;

       public final int tickLength;

      public PlayerTimerTask(final SongPlayer64 player, final int tickOffset, final int tickLength, final int kind)
      {
         this.kind = kind;
         this.player = player;
         this.tickOffset = tickOffset;
         this.tickLength = tickLength;
      }

      @Override
      public final void run()
      {
         switch (kind)
         {
            // The stopped check happens at fire time, so a task scheduled before a stop does
            // nothing.
            case 0:  if (player.stopped == false) player.continuePlayback(tickOffset, 0, tickLength, true); break;
            default: if (player.stopped == false) player.continuePlayback(tickOffset, 0, tickLength, true); break;
         }
      }
}
