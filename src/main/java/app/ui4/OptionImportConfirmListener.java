package app.ui4;

import android.content.DialogInterface;

import app.loops.SongLibrary;
import app.model.Score;
import app.ui.ActionDispatcher;
import app.ui3.AdSignalUtils;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongImportingOptionActivity;

import parcel.HostReference;

/**
 * OK on the "replace the existing song?" question of the MIDI import options: saves the imported
 * song over the old one, as ImportConfirmListener does for the first import step, and closes the
 * screen after the success alert.
 */
public final class OptionImportConfirmListener implements DialogInterface.OnClickListener {
    public final SongImportingOptionActivity activity;
    public final SongLibrary library;
    public final Score song;
    public final String folderName;

    public OptionImportConfirmListener(SongImportingOptionActivity activity, SongLibrary library, Score song, String folderName) {
        this.activity = activity;
        this.library = library;
        this.song = song;
        this.folderName = folderName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        library.saveSong(song, folderName, false);
        library.reloadSongs();
        AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.import_success),
                new ActionDispatcher(new HostReference(activity), 25));
    }
}
