package app.edit;

import app.action.StepGroup;
import app.ui3.ScoreLayout;

// step group that rebuilds the layout after running or reverting its steps
//
public final class NotifyingTask extends StepGroup
{
    public final int mode;

    public NotifyingTask(ScoreLayout display, int mode)
    {
        super(display);
        this.mode = mode;
    }

    @Override
    public final void play()
    {
        // Both modes behave the same: child steps run first so the rebuilt layout reflects the
        // changed model.
        switch (this.mode) {
            case 0 -> {
                super.play();

                // With no callback there is nothing to rebuild.
                if (callback != null) {
                    callback.rebuildLayout();
                }
            }
            default -> {
                super.play();

                if (callback != null) {
                    callback.rebuildLayout();
                }
            }
        }
    }

    @Override
    public final void stop()
    {
        switch (this.mode) {
            case 0 -> {
                // Children are reverted before the callback is rebuilt.
                super.stop();

                if (callback != null) {
                    callback.rebuildLayout();
                }
            }
            default -> {
                super.stop();

                if (callback != null) {
                    callback.rebuildLayout();
                }
            }
        }
    }

}
