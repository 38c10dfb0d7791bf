package app.edit;

import app.action.AbstractStep;
import app.model.Measure;

import java.util.ArrayList;

public final class BulkFlagChange extends AbstractStep {
    public boolean flag; // 要设置的标志
    public ArrayList targets; // 目标小节列表
    public ArrayList oldFlags; // 旧的标志列表

    public final void play() {
        ArrayList list = this.targets;

        for (Object o : list) {
            Measure target = (Measure) o;
            target.ghost = this.flag;
        }

    }

    public final void replay() {
        this.play();
    }

    /**
     * Restores by position, so oldFlags must hold one Boolean per entry of targets, in the same
     * order.
     */
    public final void stop() {
        for (int i = 0; i < this.targets.size(); ++i) {
            Measure m = (Measure) this.targets.get(i);
            m.ghost = (Boolean) this.oldFlags.get(i);
        }

    }
}
