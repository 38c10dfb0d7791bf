/*
 * A no-argument action with two modes chosen by kind. Kind 0 pauses the VideoView held in the
 * state, if there is one, and any other kind sets the state to false. Both modes then run the
 * callback.
 */
package app.ui2;

import android.widget.VideoView;

public final class VideoStopAction implements kotlin.jvm.functions.Function0 {

    public final int kind;
    public final kotlin.jvm.functions.Function0 callback;
    public final androidx.compose.runtime.MutableState playingState;

    public VideoStopAction(
            int kind, androidx.compose.runtime.MutableState playingState, kotlin.jvm.functions.Function0 callback) {
        this.kind = kind;
        this.callback = callback;
        this.playingState = playingState;
    }

  @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // In this mode the state must hold a VideoView rather than a boolean, so callers
                // must pass the state that matches the kind.
                VideoView videoView = (VideoView) this.playingState.getValue();
                if (videoView != null) {
                    videoView.pause();
                }
                this.callback.invoke();
                break;
            default:
                this.playingState.setValue(false);
                this.callback.invoke();
            break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
