package app.ui2;

import app.compose.view.ComposeViewHelper;

/**
 * Coroutine body that copies frame into frameState and its four edges into the edge states. Frames
 * with no area are skipped.
 */
public final class FrameSizeCoroutine extends rb.i_2 implements zb.e_2 {

    public final PhotoFrame frame;
    public final n0.x0_2 frameState;
    public final n0.x0_2 leftState;
    public final n0.x0_2 topState;
    public final n0.x0_2 widthState;
    public final n0.x0_2 heightState;

    public FrameSizeCoroutine(
            PhotoFrame frame,
            n0.x0_2 frameState,
            n0.x0_2 leftState,
            n0.x0_2 topState,
            n0.x0_2 widthState,
            n0.x0_2 heightState,
            pb.c_2 continuation) {
        super(2, continuation);
        this.frame = frame;
        this.frameState = frameState;
        this.leftState = leftState;
        this.topState = topState;
        this.widthState = widthState;
        this.heightState = heightState;
    }

    @Override
    public final pb.c_2 create(Object value, pb.c_2 continuation) {
        // Each run gets a new instance that carries the same captured frame and states.
        return new FrameSizeCoroutine(
                this.frame,
                this.frameState,
                this.leftState,
                this.topState,
                this.widthState,
                this.heightState,
                continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((FrameSizeCoroutine) create((ic.b0_2) scope, (pb.c_2) continuation))
                .invokeSuspend(lb.m_2.a);
    }

@Override
    public final Object invokeSuspend(Object result) {
        qb.a_2 suspended = qb.a_2.COROUTINE_SUSPENDED;
        ComposeViewHelper.rethrowFailure(result);

        PhotoFrame frame = this.frame;
        float frameW = frame.width;
        float frameTop = frame.top;
        float frameLeft = frame.left;
        float frameH = frame.height;

        // A zero or negative width or height leaves every state untouched, the same rule
        // CropBitmapAction applies before cropping.
        boolean isValid = frameW > 0.0f && frameH > 0.0f;
        if (isValid) {

            PhotoFrame p = frame;
            this.frameState.setValue(p);


            n0.x0_2 l = this.leftState;
            Float f = frameLeft;
            l.setValue(f);


            n0.x0_2 t = this.topState;
            f = frameTop;
            t.setValue(f);


            // widthState and heightState receive the right and bottom edges, not sizes. Example:
            // left 10 and width 200 give 210.
            n0.x0_2 w = this.widthState;
            f = frameLeft + p.width;
            w.setValue(f);


            n0.x0_2 h = this.heightState;
            f = frameTop + frameH;
            h.setValue(f);
        }

        return lb.m_2.a;
    }
}
