/*
 * Android EdgeEffect subclass that fixes maxDistance from the context's display density and sets
 * pullDistance back to zero after every absorb, pull and release that the platform effect handles.
 */
package ui.scroll;

import android.content.Context;
import android.widget.EdgeEffect;

public final class OverscrollEdgeEffect extends EdgeEffect {
    
    public final float maxDistance;
    public float pullDistance;

    public OverscrollEdgeEffect(Context context) {
        super(context);
        float density = androidx.compose.ui.unit.AndroidDensity_androidKt.Density(context).getDensity();
        // Multiplying by 1 leaves the value equal to the density, so a density of 2.75 gives 2.75.
        this.maxDistance = density * 1;
        return;
    }

    @Override
    public final void onAbsorb(int velocity) {
        super.onAbsorb(velocity);
        this.pullDistance = 0f;
        return;
    }

    @Override
    public final void onPull(float deltaDistance, float displacement) {
        super.onPull(deltaDistance, displacement);
        this.pullDistance = 0f;
        return;
    }

    @Override
    public final void onPull(float deltaDistance) {
        super.onPull(deltaDistance);
        this.pullDistance = 0f;
        return;
    }

    @Override
    public final void onRelease() {
        super.onRelease();
        this.pullDistance = 0f;
        return;
    }
}
