package app.ui2;

public final class SpacerRenderer implements zb.e_2 {

    public final int size;

    /**
     * flags is not stored, and S always gets the constant 1.
     */
    public SpacerRenderer(int size, int flags) {
        this.size = size;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        n0.p_2 composer = (n0.p_2) composerObject;
        ((Integer) changedObject).intValue();
        int changedFlags =
                n0.d_2.S(1);
        // Unlike the other renderers, the flags argument comes before the composer here.
        ComponentsKt.blurLevelBars(this.size, changedFlags, composer);
        return lb.m_2.a;
    }
}
