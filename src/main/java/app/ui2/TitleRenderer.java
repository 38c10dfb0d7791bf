package app.ui2;

import app.density.FloatUtils;

public final class TitleRenderer implements zb.e_2 {

    public final int level;
    public final String text;
    public final FloatUtils style;
    public final zb.e_2 content;
    public final zb.f_2 modifier;
    public final int flags;
    public final int changed;

    /**
     * flags and changed are kept separately. Only flags passes through S; changed is forwarded as
     * is.
     */
    public TitleRenderer(
            int level, String text, FloatUtils style,
            zb.e_2 content,
            zb.f_2 modifier,
            int flags, int changed) {
        this.level = level;
        this.text = text;
        this.style = style;
        this.content = content;
        this.modifier = modifier;
        this.flags = flags;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        n0.p_2 composer = (n0.p_2) composerObject;
        ((Integer) changedObject).intValue();
        int changedFlags =
                n0.d_2.S(this.flags | 1);
        ComponentsKt.iconTitleRow(
                this.level,
                this.text,
                this.style,
                this.content,
                this.modifier,
                composer,
                changedFlags,
                this.changed);
        return lb.m_2.a;
    }
}
