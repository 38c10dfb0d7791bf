package app.score;

public final class TempoChangeTask implements Runnable {
    public final TrackListView editor;
    public final double value;

    public TempoChangeTask(TrackListView editor, double val) {
        this.editor = editor;
        this.value = val;
    }

    @Override
    public void run() {
        // Each run builds a new ConfigApplier from the stored value and applies it with
        // editSelectedAudioClip.
        ConfigApplier op = new ConfigApplier(1, this.value);
        editor.editSelectedAudioClip(op);
    }
}
