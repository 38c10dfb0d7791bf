package app.capture;

import android.widget.VideoView;

import n0.f0_2;
import n0.x0_2;

/**
 * Kind 0 closes a PdfPageRenderer held in the state and any other kind stops a VideoView. The
 * state's value must be of that type or the cast fails.
 */
public final class PlaybackStopAction implements f0_2 {
    public final int kind;
    public final x0_2 stateHolder;

    public PlaybackStopAction(int i, x0_2 mutableState) {
        this.kind = i;
        this.stateHolder = mutableState;
    }

    @Override
    public final void a() {
        switch (this.kind) {
            case 0:
                {
                    PdfPageRenderer renderer = (PdfPageRenderer) this.stateHolder.getValue();
                    // A null state value is allowed and does nothing.
                    if (renderer != null) {
                        renderer.close();
                    }
                    return;
                }
            default:
                {
                    VideoView videoView = (VideoView) this.stateHolder.getValue();
                    if (videoView != null) {
                        videoView.stopPlayback();
                    }
                    return;
                }
        }
    }
}
