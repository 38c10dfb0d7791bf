package app.edit;

import app.action.AbstractStep;
import app.model.Measure;

import java.util.ArrayList;

public final class BulkFlagChange extends AbstractStep {
    public boolean newFlag; // 要设置的标志
    public ArrayList measures; // 目标小节列表
    public ArrayList oldFlags; // 旧的标志列表

    public final void play() {
        ArrayList list = this.measures;

        for (Object o : list) {
            Measure target = (Measure) o;
            target.ghost = this.newFlag;
        }

    }

    public final void replay() {
        this.play();
    }

    /**
     * Restores by position, so oldFlags must hold one Boolean per entry of measures, in the same
     * order.
     */
    public final void stop() {
        for (int i = 0; i < this.measures.size(); ++i) {
            Measure m = (Measure) this.measures.get(i);
            m.ghost = (Boolean) this.oldFlags.get(i);
        }

    }
}
