package app.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sc.scorecreator.MixingCourseActivity;
import com.sc.scorecreator.render.helper.AccompanimentPreviewPlayer;

/**
 * A view change posted to run after the current layout pass, chosen by kind: 1 tells a preview
 * player's listener that its render failed, 2 sets the left
 * padding of a view to value, 3 sets its layout width to value, 4 sets a progress bar to value,
 * 5 scrolls the cards of the mixing course to y = value.
 */
public final class DelayedViewAction implements Runnable {
    public final int value;
    public final int kind;
    public final Object target;

    public DelayedViewAction(int value, int kind, Object target) {
        this.value = value;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                // The preview of this generation could not be rendered.
                AccompanimentPreviewPlayer preview = (AccompanimentPreviewPlayer) target;
                if (value == preview.generation) {
                    preview.callback.onStop();
                }
                break;
            }
            case 2: {
                View v = (View) target;
                v.setPadding(value, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
                break;
            }
            case 3: {
                View v = (View) target;
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.width = value;
                v.setLayoutParams(lp);
                break;
            }
            case 4:
                ((ProgressBar) target).setProgress(value);
                break;
            case 5:
                ((MixingCourseActivity) target).scrollView.scrollTo(0, value);
                break;
            default:
                break;
        }
    }
}
