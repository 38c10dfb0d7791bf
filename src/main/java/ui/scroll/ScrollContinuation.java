/*
 * Continuation for AdPrefs.awaitScroll. invokeSuspend stores the resumed value in result, sets the
 * sign bit of label to mark a resume, and calls awaitScroll again with itself as the continuation.
 */
package ui.scroll;

public final class ScrollContinuation extends rb.c_2 {
    
    public AdPrefs owner;
    public final AdPrefs parent;
    public long offset;
    public Object result;
    public int label;

    public ScrollContinuation(AdPrefs adPrefs, rb.c_2 continuation) {
        super(continuation);
        this.parent = adPrefs;
        return;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.result = value;
        this.label |= Integer.MIN_VALUE;
        Object outcome = this.parent.awaitScroll(0L, null, this);
        return outcome;
    }
}
