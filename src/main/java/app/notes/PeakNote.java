package app.notes;

import java.util.Locale;

// detected peak that has not yet been snapped to tick units
public final class PeakNote {
  public int pitch;
  public double startSeconds, durationSeconds;
  public float meanAmplitude, peak;
  public long startSample, endSample;

  @Override
  public String toString() {
    // Locale.US keeps a dot as the decimal separator.
    return String.format(
        Locale.US,
        "<note %d at %.3f s for %.3f s, amp %.2f, peak %.2f>",
        pitch,
        startSeconds,
        durationSeconds,
        meanAmplitude,
        peak);
  }

}
