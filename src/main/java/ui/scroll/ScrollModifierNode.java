package ui.scroll;

public final class ScrollModifierNode extends x1.k {
    
    /**
     * The constructor leaves this unset, so it is null until assigned.
     */
    public x1.j_2 node;

    public ScrollModifierNode() {
        super();
        return;
    }
}
