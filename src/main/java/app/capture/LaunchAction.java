package app.capture;

import app.ui4.UiRunnable;

public final class LaunchAction implements zb.a_2 {
    public final int mode;
    public final Object target;

    public LaunchAction(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                ((e.i_2) target).W(new String[]{"application/pdf"}, null);
                break;
            case 1:
                ((UiRunnable) target).run();
                break;
            default:
                // Other modes return target itself instead of the unit value.
                return target;
        }
        return lb.m_2.a;
    }
}
