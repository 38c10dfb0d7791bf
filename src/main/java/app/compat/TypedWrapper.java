package app.compat;

import android.app.Activity;

import app.notes.PlaybackListener;
import app.score.DrumStyleDialog;
import app.ui3.CancelListener;

/**
 * Holds the object a callback works on, with a kind naming its use: kind 23 is the player a
 * NoteRecorder records against; kind 22 is the PDF recognizer screen a scan page belongs to, so
 * the page can close it. Kinds 24 and 25: the OK of an alert closes the import screen in value.
 * Kind 29: the end of a DrumStyleDialog's preview resets its preview button.
 */
public final class TypedWrapper implements CancelListener, PlaybackListener {
    public final Object value;
    public final int kind;

    public TypedWrapper(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void onCancel2() {
        ((Activity) value).finish();
    }

    @Override
    public void onTick(double posSeconds) {
    }

    @Override
    public void onStop() {
        ((DrumStyleDialog) value).updatePreviewIcon(false);
    }
}
