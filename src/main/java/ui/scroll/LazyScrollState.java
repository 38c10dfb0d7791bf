/*
 * Scroll state whose values live in observable state holders. offsetAnchor starts at the given
 * value, canScrollForward starts at Integer.MAX_VALUE and is later replaced by the measured scroll
 * range, and scrollTarget receives the viewport size from ScrollMeasureNode. Calls to a, b and e
 * go straight to motion, while c and d read states derived by ScrollBoundCheck, built with flags 0
 * and 1.
 */
package ui.scroll;

public final class LazyScrollState implements x.a1_2 {
    
    public static final lc.k Saver;
    public final n0.b1_2 offsetAnchor;
    public final n0.b1_2 scrollTarget;
    public final y.i_2 itemSet;
    public final n0.b1_2 canScrollForward;
    public float offset;
    public final x.m_2 motion;
    public final n0.d0_2 firstVisibleState;
    public final n0.d0_2 lastVisibleState;

    static {
        SharedLambdas mode = SharedLambdas.RESTORE_STATE;
        lc.k defaultSaver = w0.k.a;
        Saver = new lc.k(18, SaveValueLambda.INSTANCE, mode);
    }

    public LazyScrollState(int initialValue) {
        this.offsetAnchor = n0.d_2.G(initialValue);
        this.scrollTarget = n0.d_2.G(0);
        this.itemSet = new y.i_2();
        this.canScrollForward = n0.d_2.G(Integer.MAX_VALUE);
        this.motion = new x.m_2(new c0.c_2(this, 23));
        ScrollBoundCheck check = new ScrollBoundCheck(this, 1);
        this.firstVisibleState = n0.d_2.A(check);
        check = new ScrollBoundCheck(this, 0);
        this.lastVisibleState = n0.d_2.A(check);
        return;
    }

    @Override
    public final boolean a() {
        return motion.a();
    }

    @Override
    public final Object b(int mode, a0.f_2 scrollPriority, rb.c_2 continuation) {
        Object result = motion.b(mode, scrollPriority, continuation);
        // A suspended scroll returns the suspension marker unchanged, and any finished result is
        // replaced by lb.m_2.a.
        if (result == qb.a_2.COROUTINE_SUSPENDED) {
            return result;
        }
        return lb.m_2.a;
    }

    @Override
    public final boolean c() {
        return ((Boolean) lastVisibleState.getValue()).booleanValue();
    }

    @Override
    public final boolean d() {
        return ((Boolean) firstVisibleState.getValue()).booleanValue();
    }

    @Override
    public final float e(float delta) {
        return motion.e(delta);
    }
}
