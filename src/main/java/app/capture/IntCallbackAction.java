/*
 * Calls the stored one-argument callback with the stored int, boxed to an Integer. mode selects
 * between two branches that make the same call.
 */
package app.capture;

public final class IntCallbackAction implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final kotlin.jvm.functions.Function1 callback;
    /**
     * This is fixed at construction, so every invocation passes the same value.
     */
    public final int value;

    public IntCallbackAction(kotlin.jvm.functions.Function1 callback, int value, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                {
                    callback.invoke(value);
                    break;
                }
            default:
                {
                    callback.invoke(value);
                    break;
                }
        }
        return kotlin.Unit.INSTANCE;
    }
}
