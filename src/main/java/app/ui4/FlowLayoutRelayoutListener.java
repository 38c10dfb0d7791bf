/*
 * After every layout change of the watched view, posts a BackgroundTaskRunnable of kind 9, with
 * the activity and the flow layout, to that view's message queue. The work therefore runs later,
 * not inside the layout callback.
 */
package app.ui4;

import android.view.View;

import com.sc.scorecreator.NotesEditingActivity;
import com.sc.scorecreator.render.ui.FlowLayout;

import app.util.compat.BackgroundTaskRunnable;

public final class FlowLayoutRelayoutListener implements View.OnLayoutChangeListener {
    public final NotesEditingActivity activity; public final FlowLayout flowLayout;
    public FlowLayoutRelayoutListener(NotesEditingActivity activity, FlowLayout flowLayout) { this.activity = activity; this.flowLayout = flowLayout; }
    @Override public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) { view.post(new BackgroundTaskRunnable(9, activity, flowLayout));
    }
}
