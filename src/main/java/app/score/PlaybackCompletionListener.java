/*
 * When a loop preview finishes playing, it clears the dialog's previewing id and redraws the loop
 * list.
 */
package app.score;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final LoopLibraryDialog owner;
    public final String path;

    public PlaybackCompletionListener(LoopLibraryDialog loopLibraryDialog, String path) {
        this.owner = loopLibraryDialog;
        this.path = path;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // Checks that this path is still being previewed, so a preview started later is not
        // cleared.
        if (this.path.equals(this.owner.previewingLoopId)) {
            this.owner.previewingLoopId = null;
            this.owner.loopAdapter.notifyDataSetChanged();
        }
    }
}
