package app.capture;

public final class IntCallbackAction implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final kotlin.jvm.functions.Function1 callback;
    public final int value;

    /**
     * The value comes before the mode, so swapping them would hand the mode to the callback.
     */
    public IntCallbackAction(kotlin.jvm.functions.Function1 function1, int i, int i2) {
        this.mode = i2;
        this.callback = function1;
        this.value = i;
    }

    @Override
    public final Object invoke() {
        // Both modes pass the same stored value to the callback.
        switch (mode) {
            case 0:
                {
                    Integer boxStart = this.value;
                    callback.invoke(boxStart);
                    break;
                }
            default:
                {
                    Integer boxEnd = this.value;
                    callback.invoke(boxEnd);
                    break;
                }
        }
        return kotlin.Unit.INSTANCE;
    }
}
