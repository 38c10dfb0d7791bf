/*
 * Handles clicks in the harmony voice dialog by branching on the id fixed at construction. Every
 * branch hides the harmony panel's dialog view. Id 0 also stores an OverlayRevealRunnable for the
 * panel as the activity's pending action, then loads the harmony voice tutorial page with its
 * localized title.
 */
package app.score;

import android.view.View;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.ui4.ActivityFinishCallback;
import app.ui4.OverlayRevealRunnable;

public final class AddHarmonyClickListener implements View.OnClickListener {
    public final int id;
    public final ActivityFinishCallback host;

    public AddHarmonyClickListener(ActivityFinishCallback host, int branchId) {
        this.id = branchId;
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        int branchId = this.id;
        ActivityFinishCallback host = this.host;
        switch (branchId) {
            case 0 -> {
                SongEditingActivity ce = host.activity;
                ce.harmonyPanel.dialogView.setVisibility(View.GONE);
                HarmonyVoicePanel panel = ce.harmonyPanel;
                // The pending action is assigned before loadTutorialHtml is called.
                ce.pendingAction = new OverlayRevealRunnable(panel, 0);
                ce.loadTutorialHtml(0, "Add_harmony_voice.html",
                        ce.getString(R.string.harmony_voice_title));
            }
            // Any id other than 0 only hides the dialog.
            default -> host.activity.harmonyPanel.dialogView.setVisibility(View.GONE);
        }
    }
}
