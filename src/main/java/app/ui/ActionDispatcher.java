/*
 * Adapts one object to three callback interfaces by casting an untyped delegate to whatever each
 * method needs. The kind value, fixed at construction, only matters in onCancel2, where it picks
 * which activity to finish. onFinished and onStop always treat the delegate as a
 * SongPreviewController, and the two filter methods always treat it as a UIMusicStaff, so the
 * caller must pair the delegate type with the callbacks it will receive.
 */
package app.ui;

import app.ui3.AdSignalUtils;
import app.ui3.CancelListener;
import app.ui3.NoteFilter;
import app.ui3.PlaybackCallback;

import com.sc.scorecreator.ExportActivity;
import com.sc.scorecreator.NewSongActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.SongImportingActivity;
import com.sc.scorecreator.SongImportingOptionActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import parcel.HostReference;

import app.ui4.SongPreviewController;

/** Shared callback adapter; {@code kind} selects which role the delegate plays. */
public class ActionDispatcher implements NoteFilter, CancelListener, PlaybackCallback {

    /**
     * Read only by onCancel2; any value other than 22, 23, 24 or 26, such as 15, reaches the
     * default branch.
     */
    public final int kind;
    /**
     * Not final and untyped, so a delegate of the wrong type fails with ClassCastException at the
     * first cast.
     */
    public Object delegate;

    public ActionDispatcher(Object delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public void onCancel2() {
        switch (this.kind) {
            case 22:
                ((ExportActivity) this.delegate).finish();
                return;
            case 23:
                ((NewSongActivity) this.delegate).finish();
                return;
            case 24:
                ((SongPreviewController) this.delegate).activity.finish();
                return;
            case 26:
                ((SongImportingActivity) this.delegate).finish();
                return;
            // Here the delegate must be a HostReference whose host field holds a
            // SongImportingOptionActivity.
            default:
                ((SongImportingOptionActivity) ((HostReference) this.delegate).host).finish();
                return;
        }
    }

    @Override
    public void onFinished() {
        ((SongPreviewController) this.delegate).activity.accompanimentMixer.setPreviewPlaying(false);
    }

    @Override
    public void onStop() {
        // The preview flag is cleared before the alert is built, so the mixer is reset even if
        // showing the dialog throws.
        SongPreviewController songPreviewController = (SongPreviewController) this.delegate;
        songPreviewController.activity.accompanimentMixer.setPreviewPlaying(false);
        SongEditingActivity songEditingActivity = songPreviewController.activity;
        // The editing activity serves both as the dialog's context and as the source of the
        // failure message.
        AdSignalUtils.showAlertDialog(songEditingActivity, songEditingActivity.getString(R.string.accompaniment_preview_failed), null);
    }

    /** Kind 15: whether the next measure of the staff starts at the given barre. */
    @Override
    public boolean isPlayable(int position) {
        return UIMusicStaff.isNextMeasureStartingAt((UIMusicStaff) this.delegate, position);
    }

    /** Kind 15: whether the next measure of the staff starts with the given span mark. */
    @Override
    public boolean isRecordable(int position) {
        UIMusicStaff musicStaff = (UIMusicStaff) this.delegate;
        return musicStaff.containsActiveNote(position);
    }
}
