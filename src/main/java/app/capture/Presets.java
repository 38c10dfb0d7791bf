/*
 * Two shared composable lambdas, built once when the class loads, each wrapping a
 * ConfirmDialogContent created with 0 or 1. Callers reuse these instances instead of allocating
 * new ones.
 */
package app.capture;

public abstract class Presets {
    public static final androidx.compose.runtime.internal.ComposableLambdaImpl primaryPreset =
            new androidx.compose.runtime.internal.ComposableLambdaImpl(
                    1727404009, false, new ConfirmDialogContent(0)
            );
    public static final androidx.compose.runtime.internal.ComposableLambdaImpl secondaryPreset =
            new androidx.compose.runtime.internal.ComposableLambdaImpl(
                    -627778278, false, new ConfirmDialogContent(1)
            );
}
