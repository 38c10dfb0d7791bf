/*
 * Two-argument suspend lambda over an InteractionNode that tracks one in-progress interaction in
 * the owner's pendingInteraction. Kind 0 creates an interaction only when none is pending and
 * launches its emission on the owner's scope. Kind 1 wraps the pending interaction in an ending
 * object, launches that, and clears the field. A start must therefore come before its end, because
 * a second start while one is pending does nothing and an end with nothing pending does nothing.
 */
package ui.scroll;

// kind 0 starts an interaction on the owner's source, kind 1 ends the pending one.
public final class ScrollStateCoroutine extends rb.i_2 implements zb.e_2 {
    
    public final int kind;
    public final InteractionNode owner;

    public ScrollStateCoroutine(InteractionNode owner, pb.c_2 continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final pb.c_2 create(Object obj, pb.c_2 continuation) {
        switch (this.kind) {
            case 0:
                return new ScrollStateCoroutine(this.owner, continuation, 0);
        }
        return new ScrollStateCoroutine(this.owner, continuation, 1);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int kind = this.kind;
        lb.m_2 unit = lb.m_2.a;
        InteractionNode owner = this.owner;
        switch (kind) {
            case 0: {
                qb.a_2 suspended = qb.a_2.COROUTINE_SUSPENDED;
                vc.b_2.V(result);
                if (owner.pendingInteraction == null) {
                    y.f_2 interaction = new y.f_2();
                    y.i_2 source = owner.itemSet;
                    if (source != null) {
                        ic.e0_2.t(owner.t0(), null, new a0.g_2(source, interaction, null, 23), 3);
                    }
                    // The interaction is recorded even when itemSet is null, so a later end still
                    // clears it although nothing was emitted.
                    owner.pendingInteraction = interaction;
                }
                return unit;
            }
            default: {
                qb.a_2 suspended = qb.a_2.COROUTINE_SUSPENDED;
                vc.b_2.V(result);
                y.f_2 interaction = owner.pendingInteraction;
                if (interaction != null) {
                    y.g_2 ending = new y.g_2(interaction);
                    y.i_2 source = owner.itemSet;
                    if (source != null) {
                        ic.e0_2.t(owner.t0(), null, new a0.g_2(source, ending, null, 24), 3);
                    }
                    owner.pendingInteraction = null;
                }
                return unit;
            }
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each call creates a new instance and runs invokeSuspend at once with Unit, then returns
        // Unit without checking for suspension.
        switch (this.kind) {
            case 0:
                ic.b0_2 scope = (ic.b0_2) obj;
                pb.c_2 continuation = (pb.c_2) obj2;
                ScrollStateCoroutine coroutine = (ScrollStateCoroutine) create(scope, continuation);
                lb.m_2 unit = lb.m_2.a;
                coroutine.invokeSuspend(unit);
                return unit;
        }
        ic.b0_2 scope2 = (ic.b0_2) obj;
        pb.c_2 continuation2 = (pb.c_2) obj2;
        ScrollStateCoroutine coroutine2 = (ScrollStateCoroutine) create(scope2, continuation2);
        lb.m_2 unit2 = lb.m_2.a;
        coroutine2.invokeSuspend(unit2);
        return unit2;
    }
}
