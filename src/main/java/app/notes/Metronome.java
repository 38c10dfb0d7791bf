package app.notes;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.e0_2;

import app.model.DispatchAdapter;

public final class Metronome {

  public final double bpm;

  public double lastBpm = -1;
  public final int beatsPerBar, beatUnit, countIn;

  public AudioRecorder recorder;
  public boolean running;
  public int beatCount;
  /** Uptime of the first beat; every later beat is scheduled from it. */
  public long nextBeatTime;
  /** Recorder position in seconds where the take starts; -1 until the recorder has started. */
  public double firstBeatTime = -1.0;

  public final Handler uiHandler = new Handler(Looper.getMainLooper());
  public final e0_2 beatRunnable = new e0_2(this, 19);
  public DispatchAdapter audioOutput;

  public CueMode mode = CueMode.FLASH;

  /**
   * Non-positive bpm becomes 60; beats per bar and beat unit are at least 1; count-in is never
   * negative.
   */
  public Metronome(double bpm, int beatsPerBar, int beatUnit, int countIn) {
    this.bpm = (bpm > 0.0) ? bpm : 60.0;
    this.beatsPerBar = Math.max(1, beatsPerBar);
    this.beatUnit = Math.max(1, beatUnit);
    this.countIn = Math.max(0, countIn);
  }

}
