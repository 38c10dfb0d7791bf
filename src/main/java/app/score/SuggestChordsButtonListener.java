package app.score;

import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.dialog.EditorCallbacks;
import app.ui4.ViewRevealRunnable;

/**
 * Help (action 0) and Cancel (any other action) of the suggest-chords panel. Both hide the panel;
 * help then shows the accompaniment tutorial and reopens the panel after it.
 */
public final class SuggestChordsButtonListener implements View.OnClickListener {
    public final EditorCallbacks host;
    public final int action;

    public SuggestChordsButtonListener(EditorCallbacks host, int action) {
        this.host = host;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        SongEditingActivity activity = host.activity;
        SuggestChordsDialog dialog = activity.suggestChordsDialog;
        dialog.root.setVisibility(View.GONE);
        if (action == 0) {
            activity.pendingAction = new ViewRevealRunnable(dialog, 0);
            activity.loadTutorialHtml(0, "Create_accompaniment.html", activity.getString(R.string.help));
        }
    }
}
