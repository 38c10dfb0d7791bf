package app.notes;

/**
 * Receives playback position in seconds and the end of playback.
 */
public interface PlaybackListener {

  void onTick(double posSeconds);

  void onStop();
}
