package app.score;

/** Listener an EqCurveView reports band selections to. */
public interface EqBandListener {
}
