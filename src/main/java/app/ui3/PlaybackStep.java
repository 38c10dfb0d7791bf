/*
 * Runnable that plays one captured note through a SongPlayer64 when run, with all nine values
 * fixed at construction and read once in run. A non-negative program sends the pitch straight to
 * the player after refreshing the staff; a negative program plays it through the chord event
 * instead. A non-negative tick then sends a second note of the same pitch using endVelocity.
 */
package app.ui3;

import app.model.Articulation;
import app.model.Chord;
import app.model.Staff;

import com.sc.scorecreator.render.helper.SongPlayer64;

public final class PlaybackStep implements Runnable
{
   public final SongPlayer64 player;
   public final int program;
   public final Staff track;
   public final int pitch;
   public final byte velocity;
   public final Chord event;
   /**
    * A negative value means run sends no second note.
    */
   public final int tick;
   public final Articulation param;
   public final byte endVelocity;

      public PlaybackStep(
         final SongPlayer64 player, final int program, final Staff track,
         final int pitch, final byte velocity, final Chord event,
         final int tick, final Articulation param, final byte endVelocity)
      {
         this.player = player;
         this.program = program;
         this.track = track;
         this.pitch = pitch;
         this.velocity = velocity;
         this.event = event;
         this.tick = tick;
         this.param = param;
         this.endVelocity = endVelocity;
      }

      @Override
      public final void run()
      {
         final byte velocity = this.velocity;
         final Staff track = this.track;
         final int pitch = this.pitch;
         // Send the note directly, or play it through the chord event
         if (program >= 0)
         {
            // Only the direct-send path refreshes the staff first; the chord path skips it.
            track.refresh();
            // Casting to byte keeps only the low eight bits, so a program of 130 arrives as -126.
            player.sendNote((byte)program, (byte)pitch, velocity, true);
         }
         else player.playChord(event, track, (byte)pitch, velocity);
         // Optional second note with its own velocity
         if (this.tick >= 0)
            player.sendNote((byte)tick, (byte)pitch, endVelocity, true);
      }
   }
