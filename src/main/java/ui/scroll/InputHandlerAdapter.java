package ui.scroll;

public final class InputHandlerAdapter implements d1.e_2 {
    
    public final InputHandler handler;

    public InputHandlerAdapter(InputHandler inputHandler) {
        this.handler = inputHandler;
        return;
    }

    @Override
    public final void a(x1.d0_2 eventContext) {
        this.handler.handle(eventContext);
    }
}
