package app.ui2;

public final class ProgressRenderer implements zb.e_2 {

    public final int level;
    public final String text;
    public final boolean indeterminate;
    public final zb.a_2 content;
    public final int flags;
    public final int changed;

    /**
     * flags and changed are kept separately. Only flags passes through S; changed is forwarded
     * untouched as the last argument.
     */
    public ProgressRenderer(
            int level, String text, boolean indeterminate, zb.a_2 content, int flags, int changed) {
        this.level = level;
        this.text = text;
        this.indeterminate = indeterminate;
        this.content = content;
        this.flags = flags;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        n0.p_2 composer = (n0.p_2) composerObject;
        ((Integer) changedObject).intValue();
        // Bit 0 is always set in the argument to S. Unboxing changedObject throws if it is not an
        // Integer, and its value is otherwise unused.
        int changedFlags =
                n0.d_2.S(this.flags | 1);
        ComponentsKt.iconToggleButton(
                this.level,
                this.text,
                this.indeterminate,
                this.content,
                composer,
                changedFlags,
                this.changed);
        return lb.m_2.a;
    }
}
