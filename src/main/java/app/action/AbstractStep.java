/*
 * Base type for steps that play, replay and stop, carrying an optional score layout callback and
 * an untyped extras map.
 */
package app.action;

import app.ui3.ScoreLayout;

import java.util.Map;

public abstract class AbstractStep {
    public ScoreLayout callback;
    public Map extras;

    public abstract void play();
    public abstract void replay();
    public abstract void stop();

    public AbstractStep(ScoreLayout callback) {
        this.callback = callback;
    }

    public AbstractStep() {
    }
}
