package app.ui3;

import app.lyrics.LyricEvent;

/**
 * Mutable playback fields; paused and muted start as false.
 */
public final class PlaybackState
{
   public LyricEvent config;
   public Placement marker;

   public float startTime;

   public int repeat;

   public float endTime;

   public boolean paused = false;
   public boolean muted = false;
}
