/*
 * Handles the confirm click of the import dialog in SongImportingActivity. It cancels the dialog,
 * then saves the stored Score through the SongLibrary passed in, then shows the success alert. The
 * two modes run the same steps. The activity, library, score and file name are all fixed at
 * construction, so each listener instance can save only one song.
 */
package app.ui4;

import android.content.DialogInterface;

import app.billing.TypedHolder;
import app.loops.SongLibrary;
import app.model.Score;
import app.ui3.AdSignalUtils;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongImportingActivity;

/**
 * Both modes save the imported song under fileName and show the success alert, whose OK closes the
 * import screen.
 */
public final class ImportConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SongImportingActivity activity;
    public final SongLibrary importer;
    public final Score song;
    public final String fileName;
    public ImportConfirmListener(SongImportingActivity activity, SongLibrary importer, Score song, String fileName, int mode) {
        this.mode = mode; this.activity = activity; this.importer = importer; this.song = song; this.fileName = fileName;
    }
    /**
     * which is ignored, so any button wired to this listener saves.
     */
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0:
            // The dialog is cancelled before the save, so it is closed before the success alert
            // appears.
            dialog.cancel();
            String fileName = this.fileName;
            importer.saveSong(song, fileName, false);
            SongImportingActivity activity = this.activity;
            // The alert's button handler is a TypedHolder that wraps this listener.
            AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.import_success), new TypedHolder(this, 28));
            break;
        default:
        dialog.cancel();
        String fileName2 = this.fileName;
        importer.saveSong(song, fileName2, false);
        SongImportingActivity host = this.activity;
        AdSignalUtils.showAlertDialog(host, host.getString(R.string.import_success), new TypedHolder(this, 28));
        break;
        }
    }
}
