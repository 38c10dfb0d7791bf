/*
 * Callback that receives the content draw scope from InputHandlerAdapter.
 */
package ui.scroll;

public interface InputHandler {
    void handle(androidx.compose.ui.graphics.drawscope.ContentDrawScope eventContext);
}
