/*
 * Compose delegating node that adds one mutable node field and no behavior of its own.
 */
package ui.scroll;

public final class ScrollModifierNode extends androidx.compose.ui.node.DelegatingNode {
    
    public androidx.compose.ui.node.DelegatableNode node;

    public ScrollModifierNode() {
        super();
        return;
    }
}
