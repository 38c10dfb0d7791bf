package app.billing;

import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.ResourcesActivity;

import java.io.InputStream;

import app.loops.SongFileUtils;
import app.loops.SongLibrary;
import app.ui3.AdSignalUtils;
import app.ui4.UiRunnable;

/**
 * Imports one bundled song collection (a backup zip in the assets) into a folder of its own, off
 * the UI thread; the result is posted back to the resources screen.
 */
public final class SongDownloadTask implements Runnable {
    public final ResourcesActivity activity;
    public final String fileName;
    public final String folderName;

    public SongDownloadTask(ResourcesActivity activity, String fileName, String folderName) {
        this.activity = activity;
        this.fileName = fileName;
        this.folderName = folderName;
    }

    @Override
    public void run() {
        try {
            InputStream stream = activity.getAssets().open(fileName);
            try {
                SongFileUtils.restoreBackup(stream, folderName);
            } finally {
                stream.close();
            }
            SongLibrary.getInstance().reloadSongs();
            activity.handler.post(new UiRunnable(this, 0));
        } catch (Exception e) {
            e.printStackTrace();
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.alphaBackground.setVisibility(View.GONE);
                    AdSignalUtils.showAlertDialog(activity, activity.getString(R.string.error_import), null);
                }
            });
        }
    }
}
