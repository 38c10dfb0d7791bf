/*
 * Cleanup for a Compose DisposableEffect. Kind 0 closes the PdfPageRenderer held in the state, and
 * any other kind stops playback of the held VideoView.
 */
package app.capture;

import android.widget.VideoView;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableState;

public final class PlaybackStopAction implements DisposableEffectResult {
    public final int kind;
    /**
     * This must hold a value of the type its kind expects, or null, which is skipped. The state is
     * not cleared afterwards, so it still refers to the closed renderer or the stopped view.
     */
    public final MutableState stateHolder;

    public PlaybackStopAction(int kind, MutableState stateHolder) {
        this.kind = kind;
        this.stateHolder = stateHolder;
    }

    @Override
    public final void dispose() {
        switch (this.kind) {
            case 0:
                {
                    PdfPageRenderer renderer = (PdfPageRenderer) this.stateHolder.getValue();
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
