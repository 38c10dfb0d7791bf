package app.ui2;

/**
 * Mode 0 renders bottomSheetContainer; any other mode renders panelSection. Both get the same
 * state, callback and constant flags.
 */
public final class ToolbarRenderer implements zb.e_2 {

    public final int mode;
    public final z0.q_2 state;
    public final v0.a_2 callback;

    /**
     * flags is accepted but not stored.
     */
    public ToolbarRenderer(
            z0.q_2 state, v0.a_2 callback, int flags, int mode) {
        this.mode = mode;
        this.state = state;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        n0.p_2 composer = (n0.p_2) composerObject;
        ((Integer) changedObject).intValue();
        switch (this.mode) {
            case 0:
                int changedFlags =
                        n0.d_2.S(49);
                ComponentsKt.bottomSheetContainer(this.state, this.callback, composer, changedFlags);
                break;
            default:
                int changedFlags2 =
                        n0.d_2.S(49);
                ComponentsKt.panelSection(this.state, this.callback, composer, changedFlags2);
                break;
        }
        return lb.m_2.a;
    }
}
