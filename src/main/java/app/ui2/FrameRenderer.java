package app.ui2;

public final class FrameRenderer implements zb.e_2 {

    public final float offsetX;
    public final float offsetY;
    public final float scale;
    public final zb.e_2 action;

    /**
     * flags is accepted but not stored.
     */
    public FrameRenderer(
            float offsetX, float offsetY, float scale, zb.e_2 action, int flags) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
        this.action = action;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        n0.p_2 composer = (n0.p_2) composerObject;
        ((Integer) changedObject).intValue();
        // changedObject must be an Integer or the unboxing throws. Its value is not used, and the
        // flags passed on always come from the constant 1.
        int changedFlags =
                n0.d_2.S(1);
        float offsetX = this.offsetX;
        float offsetY = this.offsetY;
        float scale = this.scale;
        zb.e_2 action = this.action;
        ComponentsKt.proportionalBox(offsetX, offsetY, scale, action, composer, changedFlags);
        return lb.m_2.a;
    }
}
