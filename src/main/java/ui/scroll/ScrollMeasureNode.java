/*
 * Measures the single child of a scroll container and writes the resulting scroll range and
 * viewport into the shared LazyScrollState. reverseLayout picks the axis, with true meaning
 * vertical and false horizontal. The child gets an unbounded maximum along that axis, the node
 * takes the child's size clamped to the constraints, and the overflow becomes the scroll range,
 * which bounds the stored offset before placement. Intrinsic queries follow the same axis choice.
 */
package ui.scroll;

import c0.s1_2;

public final class ScrollMeasureNode extends z0.p_2 implements x1.u_2 {
    
    public LazyScrollState state;
    public boolean reverseLayout;

    public ScrollMeasureNode() {
        super();
        return;
    }

    @Override
    public final v1.g0_2 c(v1.h0 scope, v1.e0_2 measurable, long constraints) {
        boolean reverseLayout = this.reverseLayout;
        x.l0_2 vertical = x.l0_2.Vertical;
        x.l0_2 orientation = reverseLayout ? vertical : x.l0_2.Horizontal;
        int unbounded = Integer.MAX_VALUE;
        // An infinite maximum on the scroll axis leaves no viewport size to clamp against, so
        // measuring fails at once with a message that names the usual nesting causes.
        if (orientation == vertical) {
            if (s2.a_2.g(constraints) == Integer.MAX_VALUE) {
                throw new IllegalStateException("Vertically scrollable component was measured with an infinity maximum height constraints, which is disallowed. One of the common reasons is nesting layouts like LazyColumn and Column(Modifier.verticalScroll()). If you want to add a header before the list of items please add a header as a separate item() before the main items() inside the LazyColumn scope. There are could be other reasons for this to happen: your ComposeView was added into a LinearLayout with some weight, you applied Modifier.wrapContentSize(unbounded = true) or wrote a custom layout. Please try to remove the source of infinite constraints in the hierarchy above the scrolling container.");
            }
        } else if (s2.a_2.h(constraints) == Integer.MAX_VALUE) {
            throw new IllegalStateException("Horizontally scrollable component was measured with an infinity maximum width constraints, which is disallowed. One of the common reasons is nesting layouts like LazyRow and Row(Modifier.horizontalScroll()). If you want to add a header before the list of items please add a header as a separate item() before the main items() inside the LazyRow scope. There are could be other reasons for this to happen: your ComposeView was added into a LinearLayout with some weight, you applied Modifier.wrapContentSize(unbounded = true) or wrote a custom layout. Please try to remove the source of infinite constraints in the hierarchy above the scrolling container.");
        }
        // When vertical, width keeps its maximum and height is unbounded; when horizontal, width
        // is unbounded and height keeps its maximum.
        int maxHeight = this.reverseLayout ? Integer.MAX_VALUE : s2.a_2.g(constraints);
        v1.m0_2 placeable = measurable.y(s2.a_2.a(constraints, 0, this.reverseLayout ? s2.a_2.h(constraints) : unbounded, 0, maxHeight, 5));
        int width = placeable.a_3;
        int maxWidth = s2.a_2.h(constraints);
        // The node never reports more than its constraints allow, so a child 1500 wide with a
        // maximum of 1000 reports 1000.
        if (width > maxWidth) {
            width = maxWidth;
        }
        int height = placeable.b;
        int constraintHeight = s2.a_2.g(constraints);
        if (height > constraintHeight) {
            height = constraintHeight;
        }
        // The scroll range is the part of the child that lies outside the node along the active
        // axis. A vertical child 1500 high in a 1000 viewport gives 500, and the horizontal case
        // uses the width overflow instead.
        int scrollRange = placeable.b - height;
        int widthOverflow = placeable.a_3 - width;
        if (!this.reverseLayout) {
            scrollRange = widthOverflow;
        }
        LazyScrollState state = this.state;
        n0.b1_2 canScrollForward = state.canScrollForward;
        n0.b1_2 offsetAnchor = state.offsetAnchor;
        canScrollForward.h(scrollRange);
        x0.h_2 snapshot = x0.s_2.c();
        zb.c_2 readObserver;
        if (snapshot != null) {
            readObserver = snapshot.f();
        } else {
            readObserver = null;
        }
        x0.h_2 previous = x0.s_2.d(snapshot);
        // With a stored offset of 700 and a new range of 500 the offset drops to 500, and an
        // offset already within the range is left alone.
        try {
            // Clamp the stored offset to the new scroll range.
            if (offsetAnchor.g() > scrollRange) {
                offsetAnchor.h(scrollRange);
            }
        } finally {
            // The closing snapshot call runs after the clamp whether or not the clamp throws.
            x0.s_2.f(snapshot, previous, readObserver);
        }
        LazyScrollState state1 = this.state;
        // The viewport length along the scroll axis, which is the height when vertical and the
        // width when horizontal, goes to scrollTarget.
        int viewport = this.reverseLayout ? height : width;
        state1.scrollTarget.h(viewport);
        // Placement is built from this node, the scroll range and the child placeable.
        s1_2 placement = new s1_2(this, scrollRange, placeable, 2);
        return scope.C(width, height, mb.s_2.a, placement);
    }

    /**
     * j and r pass Integer.MAX_VALUE to the child when reverseLayout is true and the given size
     * otherwise, and j0 and o0 do the reverse.
     */
    @Override
    public final int j(x1.m0_2 measureScope, v1.e0_2 measurable, int size) {
        int unbounded = Integer.MAX_VALUE;
        if (this.reverseLayout) {
            return measurable.r(unbounded);
        }
        return measurable.r(size);
    }

    @Override
    public final int j0(x1.m0_2 measureScope, v1.e0_2 measurable, int size) {
        int unbounded = Integer.MAX_VALUE;
        if (this.reverseLayout) {
            return measurable.c0(size);
        }
        return measurable.c0(unbounded);
    }

    @Override
    public final int o0(x1.m0_2 measureScope, v1.e0_2 measurable, int size) {
        int unbounded = Integer.MAX_VALUE;
        if (this.reverseLayout) {
            return measurable.c(size);
        }
        return measurable.c(unbounded);
    }

    @Override
    public final int r(x1.m0_2 measureScope, v1.e0_2 measurable, int size) {
        int unbounded = Integer.MAX_VALUE;
        if (this.reverseLayout) {
            return measurable.w(unbounded);
        }
        return measurable.w(size);
    }
}
