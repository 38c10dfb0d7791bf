/*
 * Mutable bundle of a Lyrics config, a Placement marker, start and end times, and a repeat count.
 */
package app.ui3;

import com.pdrogfer.mididroid.event.meta.Lyrics;

public final class PlaybackState
{
   public Lyrics config;
   public Placement marker;

   public float startTime;

   public int repeat;

   public float endTime;

   /**
    * Both flags start false and are plain public fields with no synchronization.
    */
   public boolean paused = false;
   public boolean muted = false;
}
