package app.score;

/**
 * What the track panel asks of the editor: playback position, seeking, drum pads, live keyboard
 * and the drum tutorial.
 */
public interface TrackPanelListener {
    void showDrumTutorial();

    void onTrackToggled(int paneIndex, boolean pressed);

    void onLiveModeToggled(boolean enabled);

    void seekToTrack(int measure);

    long getPlaybackPosition();
}
