package app.ui2;

public final class MenuRenderer implements zb.e_2 {

    public final float size;
    public final zb.c_2 onClick;
    public final ec.d_2 shape;
    public final z0.q_2 state;

    /**
     * flags is accepted but not stored.
     */
    public MenuRenderer(
            float size, zb.c_2 onClick, ec.d_2 shape,
            z0.q_2 state, int flags) {
        this.size = size;
        this.onClick = onClick;
        this.shape = shape;
        this.state = state;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        n0.p_2 composer = (n0.p_2) composerObject;
        ((Integer) changedObject).intValue();
        // Always 3121, whatever the incoming changed value.
        int changedFlags =
                n0.d_2.S(3121);
        ComponentsKt.blurSlider(
                this.size, this.onClick, this.shape, this.state, composer, changedFlags);
        return lb.m_2.a;
    }
}
