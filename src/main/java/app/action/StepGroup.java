/*
 * Composite step that plays its child steps in list order and stops them in reverse order. After
 * either pass it rebuilds the callback layout once, if a callback is set.
 */
package app.action;

import app.ui3.ScoreLayout;

import java.util.ArrayList;

public class StepGroup extends AbstractStep {
    public ArrayList<AbstractStep> steps;

    public StepGroup() {

    }

    @Override
    public void play() {
        // steps starts null and must be assigned before play or stop is called.
        ArrayList<AbstractStep> steps = this.steps;
        int size = steps.size();
        for (int i = 0; i < size; i++) {
            steps.get(i).play();
        }
        if (this.callback != null) {
            this.callback.rebuildLayout();
        }
    }

    @Override
    public final void replay() {
        play();
    }

    @Override
    public void stop() {
        // Reverse order stops later steps before the steps they follow.
        for (int i = this.steps.size() - 1; i >= 0; i--) {
            this.steps.get(i).stop();
        }
        if (this.callback != null) {
            this.callback.rebuildLayout();
        }
    }

    public StepGroup(ScoreLayout scoreLayout) {
        super(scoreLayout);
    }
}
