package app.score;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

// Extends below the view by the radius so only the top corners appear rounded

public final class RoundedOutlineProvider extends ViewOutlineProvider {
    public final TrackListView owner;

    public RoundedOutlineProvider(TrackListView trackListView) {
        this.owner = trackListView;
    }

    @Override
    public final void getOutline(View v, Outline outline) {
        float yRadius = 14.0f * owner.density;
        int width = v.getWidth();
		int height = v.getHeight();
        // The radius is 14dp. At density 2.0 that is 28px, so the rect reaches 28px below the view
        // and its bottom corners fall outside it.
        outline.setRoundRect(0, 0, width, Math.round(yRadius) + height, yRadius);
    }
}
