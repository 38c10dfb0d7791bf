/*
 * Modifier node that, when it receives layout coordinates while attached, finds the nearest
 * ancestor ChildDispatchNode through its ModifierKey and dispatches to it. The coordinates are
 * sent when the coordinator's node has its v_3 flag set, and null is sent otherwise, after which
 * ChildDispatchNode passes the value on up its own chain.
 */
package ui.scroll;

import x1.o1_2;

// Passes its coordinates to the nearest ChildDispatchNode ancestor once attached.
public final class ParentLookupNode extends z0.p_2 implements o1_2, x1.n_2 {
    
    public static final Instrument Key;
    public boolean attached;
    public x1.y0_2 coordinator;

    static {
        Key = new Instrument(6);
    }

    public ParentLookupNode() {
        super();
        return;
    }

    public final ChildDispatchNode findAncestor() {
        ChildDispatchNode childDispatchNode = null;
        // Without the inherited v_3 flag the lookup is skipped and null is returned.
        if (v_3) {
            Object obj = gc.j_2.n(this, ChildDispatchNode.ModifierKey);
            if (obj instanceof ChildDispatchNode) {
                childDispatchNode = (ChildDispatchNode) obj;
            }
            return childDispatchNode;
        }
        return childDispatchNode;
    }

    @Override
    public final void f(x1.y0_2 coordinator) {
        this.coordinator = coordinator;
        if (this.attached) {
            // The stored coordinator is checked again before dispatch, and if that check fails
            // nothing is sent.
            if (coordinator.N0().v_3) {
                x1.y0_2 current = this.coordinator;
                if (current != null && current.N0().v_3) {
                    ChildDispatchNode childDispatchNode = findAncestor();
                    if (childDispatchNode != null) {
                        childDispatchNode.dispatch(this.coordinator);
                        return;
                    }
                }
            } else {
                ChildDispatchNode ancestor = findAncestor();
                if (ancestor != null) {
                    ancestor.dispatch(null);
                }
            }
        }
        return;
    }

    @Override
    public final Object i() {
        return Key;
    }

    @Override
    public final boolean u0() {
        return false;
    }
}
