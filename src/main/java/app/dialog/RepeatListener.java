package app.dialog;

/**
 * Receives the keys of an on-screen keyboard (KeyboardView): the index of the key pressed, and of
 * the key let go.
 */
public interface RepeatListener {
    void onKeyPressed(int key);

    void onStepChanged(int key);
}
