package ui.scroll;

public interface InputHandler {
    /**
     * This is the single callback; InputHandlerAdapter forwards events into it.
     */
    void handle(x1.d0_2 eventContext);
}
