package app.ui2;

public final class LabelRenderer implements zb.e_2 {

    public final String label;
    public final long value;
    public final boolean enabled;
    public final int style;
    public final int changed;

    /**
     * Unboxing changedObject throws if it is not an Integer. The value is otherwise ignored.
     */
    public LabelRenderer(
            String label, long value, boolean enabled, int style, int changed) {
        this.label = label;
        this.value = value;
        this.enabled = enabled;
        this.style = style;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        n0.p_2 composer = (n0.p_2) composerObject;
        ((Integer) changedObject).intValue();
        int changedFlags =
                n0.d_2.S(this.style | 1);
        ComponentsKt.statusMessage(
                this.label, this.value, this.enabled, composer, changedFlags, this.changed);
        return lb.m_2.a;
    }
}
