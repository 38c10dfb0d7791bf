package app.ui2;

public final class ControlRenderer implements zb.e_2 {

    public final z0.q_2 state;
    public final float x;
    public final float y;
    public final int flags;
    public final int changed;

    /**
     * Unboxing changedObject throws if it is not an Integer. The value is otherwise ignored.
     */
    public ControlRenderer(
            z0.q_2 state, float x, float y, int flags, int changed) {
        this.state = state;
        this.x = x;
        this.y = y;
        this.flags = flags;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        n0.p_2 composer = (n0.p_2) composerObject;
        ((Integer) changedObject).intValue();
        int changedFlags =
                n0.d_2.S(this.flags | 1);
        ComponentsKt.pulseAnimation(
                this.state, this.x, this.y, composer, changedFlags, this.changed);
        return lb.m_2.a;
    }
}
