package app.render;

import android.widget.ProgressBar;

import app.export.StemExporter;
import app.model.ActionCallback;
import app.ui3.TickListener;
import app.view.DelayedViewAction;

import com.sc.scorecreator.ExportActivity;

/**
 * Turns the render progress of one stem into the progress of the whole stem export: stem index of
 * count stems at percent p shows (index * 100 + p) / count.
 */
public final class RenderProgressListener implements TickListener {
    public final int index;
    public final StemExporter session;
    public final ActionCallback callback;

    public RenderProgressListener(int index, StemExporter session, ActionCallback callback) {
        this.index = index;
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void onTick(int percent) {
        int count = Math.max(1, session.entries.size());
        int progress = (index * 100 + Math.max(0, Math.min(100, percent))) / count;
        ExportActivity activity = (ExportActivity) callback.payload;
        activity.runOnUiThread(new DelayedViewAction(progress, 4, (ProgressBar) callback.extra));
    }
}
