package ui.scroll;

import x1.o1_2;

// Hands coordinates to its callback and then to every ancestor of the same type.
public final class ChildDispatchNode extends z0.p_2 implements o1_2 {
    
    public static final Instrument ModifierKey;
    public c0.c_2 callback;

    static {
        ModifierKey = new Instrument(7);
    }

    public ChildDispatchNode() {
        super();
        return;
    }

    /**
     * The callback runs first, then the same value goes to each enclosing node in turn. callback
     * must be set on every node in the chain.
     */
    public final void dispatch(v1.p_2 renderer) {
        this.callback.invoke(renderer);
        ChildDispatchNode node = (ChildDispatchNode) gc.j_2.o(this);
        if (node != null) {
            node.dispatch(renderer);
        }
        return;
    }

    @Override
    public final Object i() {
        return ModifierKey;
    }
}
