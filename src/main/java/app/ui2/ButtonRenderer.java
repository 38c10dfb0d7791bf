package app.ui2;

public final class ButtonRenderer implements zb.e_2 {

    public final String text;
    public final boolean enabled;

    /**
     * flags is not stored. S always gets the constant 49, whatever changed value arrives.
     */
    public ButtonRenderer(String text, int flags, boolean enabled) {
        this.text = text;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        n0.p_2 composer = (n0.p_2) composerObject;
        ((Integer) changedObject).intValue();
        int changedFlags =
                n0.d_2.S(49);
        ComponentsKt.iconCard(
                this.text, this.enabled, composer, changedFlags);
        return lb.m_2.a;
    }
}
