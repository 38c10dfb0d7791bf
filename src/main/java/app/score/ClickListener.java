/*
 * Dispatches clicks from the settings fragment by action code: 0 opens the mixing course screen, 1
 * shows the loop packs dialog, and any other code shows the audio input dialog on the fragment's
 * root view.
 */
package app.score;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.sc.scorecreator.MixingCourseActivity;

import android.content.Context;

public final class ClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final SettingsFragment fragment;

    public ClickListener(SettingsFragment settingsFragment, int action) {
        this.action = action;
        this.fragment = settingsFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        switch (this.action) {
            case 0:
                SettingsFragment settingsFragment = this.fragment;
                Context activityContext = settingsFragment.getActivity();
                Intent intent = new Intent(activityContext, (Class<?>) MixingCourseActivity.class);
                settingsFragment.startActivity(intent);
                return;
            case 1:
                Context activityContext2 = this.fragment.getActivity();
                new LoopPacksDialog(activityContext2).show();
                return;
            default:
                View view2 = this.fragment.rootView;
                // The audio input dialog needs a ViewGroup, so if the root view is null or a plain
                // View the click does nothing.
                if (view2 instanceof ViewGroup) {
                    new AudioInputDialog((ViewGroup) view2).show();
                }
                return;
        }
    }
}
