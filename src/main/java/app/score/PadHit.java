package app.score;

import android.graphics.RectF;

/** One drum pad on screen: its pad key, its column, its share of the row width and its bounds. */
public final class PadHit {
    public int note;
    public int column;
    public float weight;
    public RectF r = new RectF();
}
