/*
 * Mutable holder for one touch hit: bounds, distance, row and column.
 */
package app.score;

import android.graphics.RectF;

public final class TouchHitInfo {

    public final RectF bounds = new RectF();
    public float distance;
    public int row;
    public int column;
}
