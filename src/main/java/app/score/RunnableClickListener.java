/*
 * Forwards a click to one of the owner's optional Runnables: which 0 runs onRewind, and any other
 * value runs onPlay. The field is read at click time, so a callback assigned after construction
 * still takes effect, and a null callback makes the click do nothing.
 */
package app.score;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final ButtonCallbacks owner;
    public final int which;

    public RunnableClickListener(ButtonCallbacks owner, int which) {
        this.which = which;
        this.owner = owner;
    }
    @Override
    public final void onClick(View view) {
        ButtonCallbacks buttonCallbacks = this.owner;
        switch (which) {
            case 0: {
                Runnable runnable = buttonCallbacks.onRewind;
                if (runnable != null) {
                    runnable.run();
                }
                break;
            }
            default: {
                Runnable runnable = buttonCallbacks.onPlay;
                if (runnable != null) {
                    runnable.run();
                }
                break;
            }
        }
    }
}
