/*
 * Sends an int value to a track: mode 0 sets its volume, and any other mode sets its pan.
 */
package app.ui4;

import app.model.Track;

import java.util.function.IntConsumer;

public final class ValueDispatcher implements IntConsumer {
    public final int mode;
    public final Track target;

    public ValueDispatcher(int mode, Track target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void accept(int value) {
        int mode = this.mode;
        Track target = this.target;
        switch (mode) {
            case 0:
                target.setVolume(value);
                return;
            default:
                target.setPan(value);
                return;
        }
    }
}
