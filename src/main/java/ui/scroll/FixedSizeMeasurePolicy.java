/*
 * Measure policy, shared through DEFAULT, that reports a size read from the constraints by two
 * helper calls and places nothing through SharedLambdas.PLACE_NOTHING. The measurables list is
 * never measured.
 */
package ui.scroll;

import java.util.List;

// Takes the minimum size of the constraints and places nothing.
public final class FixedSizeMeasurePolicy implements v1.f0_2 {
    
    /**
     * A single shared instance is enough because the policy holds no state.
     */
    public static final FixedSizeMeasurePolicy DEFAULT;

    static {
        FixedSizeMeasurePolicy policy = new FixedSizeMeasurePolicy();
        DEFAULT = policy;
    }

    public FixedSizeMeasurePolicy() {
        super();
        return;
    }

    @Override
    public final v1.g0_2 h(v1.h0 scope, List measurables, long constraints) {
        int width = s2.a_2.j(constraints);
        int height = s2.a_2.i(constraints);
        SharedLambdas placement = SharedLambdas.PLACE_NOTHING;
        v1.g0_2 result = scope.C(width, height, mb.s_2.a, placement);
        return result;
    }
}
