package app.score;

/** What the drum pads report to: the track panel they belong to. */
public interface DrumPadListener {
}
