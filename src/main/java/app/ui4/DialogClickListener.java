/*
 * Dispatches a dialog button press by index. Index 0 loads a course from the URL string in
 * payload, and 1 builds and runs an accompaniment command from the track list in payload. Any
 * other index applies the tempo typed in the EditText payload to a TrackListView. The target is
 * cast to whatever activity or view the branch needs, so index, target and payload must match.
 */
package app.ui4;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import app.edit.AccompanimentCommand;
import app.edit.undo.ListSwapUndo;
import app.score.TrackListView;
import com.sc.scorecreator.MixingCourseActivity;
import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;

/**
 * Click listener for dialog buttons; the action is selected by index.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int index;
    public final KeyEvent.Callback target;
    public final Object payload;

    public DialogClickListener(KeyEvent.Callback target, Object payload, int index) {
        this.index = index;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        KeyEvent.Callback target = this.target;
        switch (index) {
            case 0:
                MixingCourseActivity activity = (MixingCourseActivity) target;
                String url = (String) payload;
                int mode = MixingCourseActivity.MODE_DEFAULT;
                activity.loadCourseAsync(url);
                return;
            case 1:
                SongEditingActivity editingActivity = (SongEditingActivity) target;
                ArrayList tracks = (ArrayList) payload;
                // The callback given here is EditorActionRunnable index 19, which falls through to
                // its default branch and rebuilds measure offsets.
                AccompanimentCommand accompanimentCommand = new AccompanimentCommand(
                        editingActivity.editState,
                        editingActivity.currentSong,
                        tracks,
                        new EditorActionRunnable(editingActivity, 19));
                ListSwapUndo listSwapUndo = (ListSwapUndo) accompanimentCommand.styleEditor;
                // Index 16 stops playback once the style editor calls onDone.
                listSwapUndo.onDone = new EditorActionRunnable(editingActivity, 16);
                // The command is played first and then handed to executeCommand, the same order
                // EditorActionRunnable uses for its measure edits.
                accompanimentCommand.play();
                editingActivity.editState.executeCommand(accompanimentCommand);
                editingActivity.attachRecordingView();
                return;
            default:
                TrackListView.applyTempoInput((TrackListView) target, (EditText) payload);
                return;
        }
    }
}
