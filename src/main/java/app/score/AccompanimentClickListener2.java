/*
 * Handles clicks on the accompaniment mixer's buttons, stopping accompaniment playback and hiding
 * the mixer for every action code. Code 0 also opens the accompaniment tutorial page and leaves a
 * pending action that can bring the mixer panel back afterwards.
 */
package app.score;

import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import java.util.Objects;

import app.ui4.PanelRevealRunnable;
import app.ui4.SongPreviewController;

/**
 * Click listener for the accompaniment panel buttons; the {@code action} code selects which
 * button the click was wired to.
 */
public final class AccompanimentClickListener2 implements View.OnClickListener {
    public final int action;
    public final SongPreviewController owner;

    public AccompanimentClickListener2(SongPreviewController songPreviewController, int action) {
        this.action = action;
        this.owner = songPreviewController;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Both actions stop the accompaniment and hide the mixer first.
        SongEditingActivity songEditingActivity = this.owner.activity;
        switch (this.action) {
            case 0:
                SongEditingActivity.stopAccompaniment(songEditingActivity);
                songEditingActivity.accompanimentMixer.root.setVisibility(View.GONE);
                AccompanimentDialog accompanimentDialog = songEditingActivity.accompanimentMixer;
                // The mixer is captured by the runnable below, so a null mixer fails here rather
                // than later when the pending action runs.
                Objects.requireNonNull(accompanimentDialog);
                songEditingActivity.pendingAction = new PanelRevealRunnable(accompanimentDialog, 0);
                // The page title depends on the current song: it uses the regenerate title when
                // the song already has an accompaniment track, and the plain accompaniment title
                // otherwise.
                songEditingActivity.loadTutorialHtml(0, "Create_accompaniment.html", songEditingActivity.getString(songEditingActivity.currentSong.hasAccompanimentTrack() ? R.string.accompaniment_regenerate_title : R.string.accompaniment_title));
                return;
            default:
                SongEditingActivity.stopAccompaniment(songEditingActivity);
                songEditingActivity.accompanimentMixer.root.setVisibility(View.GONE);
                return;
        }
    }
}
