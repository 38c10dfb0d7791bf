/*
 * Handles a click on a MixingCourseActivity view by index. Index 0 shows the course list, 1
 * finishes the activity, and any other index loads a course asynchronously.
 */
package app.ui4;

import android.view.View;

import com.sc.scorecreator.MixingCourseActivity;

/**
 * Click listener for {@link MixingCourseActivity}; the action is selected by index.
 */
public final class MixingCourseClickListener implements View.OnClickListener {

    public final int index;
    public final MixingCourseActivity activity;

    public MixingCourseClickListener(MixingCourseActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.index;
        MixingCourseActivity courseActivity = this.activity;
        switch (i) {
            case 0: {
                int mode = MixingCourseActivity.MODE_DEFAULT;
                courseActivity.showCourseList();
                return;
            }
            case 1: {
                int mode = MixingCourseActivity.MODE_DEFAULT;
                courseActivity.finish();
                return;
            }
            default: {
                int mode = MixingCourseActivity.MODE_DEFAULT;
                // A null argument is passed here, whereas DialogClickListener index 0 passes the
                // URL from its payload.
                courseActivity.loadCourseAsync(null);
                return;
            }
        }
    }
}
