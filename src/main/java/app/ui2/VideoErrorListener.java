/*
 * Sets a Compose error flag to true when the media player reports an error.
 */
package app.ui2;

import android.media.MediaPlayer;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener {

    public final androidx.compose.runtime.MutableState errorState;

    public VideoErrorListener(androidx.compose.runtime.MutableState errorState) {
        this.errorState = errorState;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so its completion listener is
        // not called.
        this.errorState.setValue(true);
        return true;
    }
}
