package app.ui2;

public final class BoxRenderer implements zb.e_2 {

    public final long borderColor;
    public final zb.a_2 content;
    public final zb.a_2 background;
    public final int flags;

    /**
     * Unboxing changedObject throws if it is not an Integer. The value is otherwise ignored.
     */
    public BoxRenderer(
            long borderColor, zb.a_2 content, zb.a_2 background, int flags) {
        this.borderColor = borderColor;
        this.content = content;
        this.background = background;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        n0.p_2 composer = (n0.p_2) composerObject;
        ((Integer) changedObject).intValue();
        // flags is ORed with 1 before going to S. The incoming changed value does not affect it.
        int changedFlags = n0.d_2.S(this.flags | 1);
        long borderColor = this.borderColor;
        zb.a_2 content = this.content;
        zb.a_2 background = this.background;
        ComponentsKt.upgradeDialog(borderColor, content, background, composer, changedFlags);
        return lb.m_2.a;
    }
}
