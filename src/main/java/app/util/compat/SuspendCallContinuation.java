/*
 * Holds the resumption state of a suspended consumeEvents call: label, collector, result and
 * owner. invokeSuspend stores the resumed value, sets the top bit of label, and calls
 * consumeEvents again with this same object.
 */
package app.util.compat;

import coroutines.ContinuationBase;
import events.EventIterator;

/**
 * Continuation for the suspending {@link AdPrefs#consumeEvents}.
 */
public final class SuspendCallContinuation extends ContinuationBase {

    public final AdPrefs host;

    public int label;

    public EventIterator flowCollector;

    public Object result;

    public AdPrefs owner;

    public SuspendCallContinuation(AdPrefs adPrefs, ContinuationBase continuation) {
        super(continuation);
        this.host = adPrefs;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return host.consumeEvents(this);
    }
}
