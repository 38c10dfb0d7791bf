/*
 * A suspend lambda that copies a PhotoFrame into Compose state. It stores the frame itself and
 * sets the four edge states to the frame's left, top, right and bottom coordinates. It never
 * returns the suspended marker, so it finishes in one step with Unit. create builds a fresh
 * instance sharing the same frame and states, and invoke calls create and then invokeSuspend.
 * Frames with zero or negative width or height leave every state unchanged.
 */
package app.ui2;



public final class FrameSizeCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {

    public final PhotoFrame frame;
    public final androidx.compose.runtime.MutableState frameState;
    public final androidx.compose.runtime.MutableState leftState;
    public final androidx.compose.runtime.MutableState topState;
    public final androidx.compose.runtime.MutableState widthState;
    public final androidx.compose.runtime.MutableState heightState;

    public FrameSizeCoroutine(
            PhotoFrame frame,
            androidx.compose.runtime.MutableState frameState,
            androidx.compose.runtime.MutableState leftState,
            androidx.compose.runtime.MutableState topState,
            androidx.compose.runtime.MutableState widthState,
            androidx.compose.runtime.MutableState heightState,
            kotlin.coroutines.Continuation continuation) {
        // Arity 2 matches Function2: a CoroutineScope argument plus the continuation.
        super(2, continuation);
        this.frame = frame;
        this.frameState = frameState;
        this.leftState = leftState;
        this.topState = topState;
        this.widthState = widthState;
        this.heightState = heightState;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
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
        return ((FrameSizeCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation))
                .invokeSuspend(kotlin.Unit.INSTANCE);
    }

@Override
    public final Object invokeSuspend(Object result) {
        Object suspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows if the resume value carries a failure, before any state is touched.
        kotlin.ResultKt.throwOnFailure(result);

        PhotoFrame frame = this.frame;
        float frameW = frame.width;
        float frameTop = frame.top;
        float frameLeft = frame.left;
        float frameH = frame.height;

        // Only a frame with positive area is published; otherwise the earlier frame and edges
        // remain.
        boolean isValid = frameW > 0.0f && frameH > 0.0f;
        if (isValid) {

            PhotoFrame p = frame;
            this.frameState.setValue(p);


            androidx.compose.runtime.MutableState l = this.leftState;
            Float f = frameLeft;
            l.setValue(f);


            androidx.compose.runtime.MutableState t = this.topState;
            f = frameTop;
            t.setValue(f);


            // widthState receives the right edge rather than the width; for example, left 20 and
            // width 300 give 320.
            androidx.compose.runtime.MutableState w = this.widthState;
            f = frameLeft + p.width;
            w.setValue(f);


            // heightState likewise receives the bottom edge, top + height; for example, top 40 and
            // height 500 give 540.
            androidx.compose.runtime.MutableState h = this.heightState;
            f = frameTop + frameH;
            h.setValue(f);
        }

        return kotlin.Unit.INSTANCE;
    }
}
