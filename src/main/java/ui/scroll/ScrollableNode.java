package ui.scroll;

/**
 * Node that keeps a strength value, scrolling logic and fling behavior. At construction it builds
 * one delegate from a c0.c_2 handler bound to itself, registers it through E0, and keeps it in
 * scrollHandler.
 */
public final class ScrollableNode extends x1.k {
    
    public ScrollLogic scrollLogic;
    public float strength;
    public g1.m0_2 scrollTarget;
    public g1.k0_2 flingBehavior;
    public final d1.b_2 scrollHandler;

    public ScrollableNode(float strength, g1.m0_2 scrollingLogic, g1.k0_2 flingBehavior) {
        super();
        this.strength = strength;
        this.scrollTarget = scrollingLogic;
        this.flingBehavior = flingBehavior;
        c0.c_2 handler = new c0.c_2(this, 21);
        d1.b_2 drawNode = new d1.b_2(new d1.c_2(), handler);
        this.E0(drawNode);
        this.scrollHandler = drawNode;
        return;
    }
}
