package app.score;

import app.ui3.PlaybackCallback;

/** The end of a loop preview in the loop library: the rows lose their playing mark. */
public final class LoopPreviewCallback implements PlaybackCallback {
    public final LoopLibraryDialog dialog;

    public LoopPreviewCallback(LoopLibraryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFinished() {
        dialog.previewingLoopId = null;
        dialog.loopAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        onFinished();
    }
}
