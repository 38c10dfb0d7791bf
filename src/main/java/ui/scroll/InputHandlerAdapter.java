/*
 * Compose draw modifier that forwards each draw call's ContentDrawScope to its handler, so content
 * is drawn only if the handler draws it.
 */
package ui.scroll;

public final class InputHandlerAdapter implements androidx.compose.ui.draw.DrawModifier {
    
    public final InputHandler handler;

    public InputHandlerAdapter(InputHandler inputHandler) {
        this.handler = inputHandler;
        return;
    }

    @Override
    public final void draw(androidx.compose.ui.graphics.drawscope.ContentDrawScope eventContext) {
        this.handler.handle(eventContext);
    }
}
