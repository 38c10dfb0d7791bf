package app.score;

/** Links the drum pads to their track panel; pad hits reach the editor through it. */
public final class PadsListener implements DrumPadListener {
    public final TrackListView panel;

    public PadsListener(TrackListView panel) {
        this.panel = panel;
    }
}
