/*
 * Once the MediaPlayer is prepared, sets it to loop, publishes the video's width-to-height ratio
 * to Compose state, marks playback as started and starts the VideoView.
 */
package app.ui2;

import android.media.MediaPlayer;
import android.widget.VideoView;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    public final VideoView videoView;
    public final androidx.compose.runtime.MutableState aspectRatioState;
    public final androidx.compose.runtime.MutableState playingState;

    public VideoPreparedListener(
            VideoView videoView, androidx.compose.runtime.MutableState aspectRatioState, androidx.compose.runtime.MutableState playingState) {
        this.videoView = videoView;
        this.aspectRatioState = aspectRatioState;
        this.playingState = playingState;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setLooping(true);
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        // If either dimension is zero, the earlier ratio is kept and a division by zero is
        // avoided. For example, 1920 by 1080 stores about 1.78.
        if (videoWidth > 0 && videoHeight > 0) {
            this.aspectRatioState.setValue(Float.valueOf((float) videoWidth / videoHeight));
        }
        this.playingState.setValue(true);
        this.videoView.start();
    }
}
