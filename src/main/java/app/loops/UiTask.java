package app.loops;

import android.app.AlertDialog;
import android.view.View;

import app.course.CourseManager;
import app.course.CourseState;
import app.model.DispatchAdapter;
import app.notes.TranscriptionSession;
import app.score.AudioRecordingDialog;
import app.score.LoopPacksDialog;
import app.ui.ActionDispatcher;
import app.ui3.AdSignalUtils;

import com.sc.scorecreator.MixingCourseActivity;
import com.sc.scorecreator.R;
import com.sc.scorecreator.SongImportingActivity;

/**
 * Work handed back to the main thread by background jobs; kind decides how target, payload and
 * extra are cast.
 * Kind 0: the pack list was fetched: a new list is announced to the library's listeners, and the
 * packs dialog that asked (if any) learns whether it is offline.
 * Kind 1: the mixing course saved its practice song: when it loaded, the songs tab is asked to
 * open it and the course closes.
 * Kind 2: a backup zip was imported (ImportRunnable): the progress dialog closes and the user is
 * told how it went; OK then closes the import screen, as after other imports.
 * Kind 3: a recording was transcribed: the recording dialog shows the result, unless it was reset
 * meanwhile.
 */
public final class UiTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final Object extra;
    public final int kind;

    public UiTask(Object target, Object payload, Object extra, int kind) {
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                MixingCourseActivity activity = (MixingCourseActivity) target;
                boolean loadOk = (Boolean) payload;
                activity.loading = false;
                activity.progressBar.setVisibility(View.GONE);
                if (loadOk) {
                    CourseState.folderName = CourseManager.newFileName();
                    CourseState.songName = activity.courseManager.courseName;
                    CourseState.openSongPending = true;
                    activity.finish();
                }
                return;
            }
            case 2: {
                SongImportingActivity activity = (SongImportingActivity) target;
                ((AlertDialog) payload).dismiss();
                String message = activity.getString((Boolean) extra ? R.string.restore_success : R.string.error_import);
                AdSignalUtils.showAlertDialog(activity, message, new ActionDispatcher(activity, 26));
                return;
            }
            case 3: {
                AudioRecordingDialog dialog = (AudioRecordingDialog) target;
                TranscriptionSession session = (TranscriptionSession) payload;
                // reset() drops the session; a result for a dropped recording is not shown.
                if (dialog.session != session) {
                    return;
                }
                dialog.spinner.setVisibility(View.GONE);
                dialog.showResult();
                return;
            }
            default: {
                LoopLibrary library = (LoopLibrary) target;
                boolean updated = (Boolean) payload;
                // extra is a DispatchAdapter (kind 20) around the packs dialog that asked, or null.
                LoopPacksDialog dialog = extra == null ? null : (LoopPacksDialog) ((DispatchAdapter) extra).value;
                if (updated) {
                    library.notifyListeners();
                }
                if (dialog != null) {
                    dialog.offline = !updated;
                    dialog.onPacksChanged();
                }
                return;
            }
        }
    }
}
