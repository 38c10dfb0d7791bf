package app.ui2;

import androidx.compose.runtime.Composer;

import app.capture.NoOpAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Content of the scan progress overlay the song list shows: the progress published in
 * OverlayHolder.overlayState, a close button that only hides the overlay, and the quit button,
 * which runs onQuit.
 */
public final class DispatchLambda implements Function2<Composer, Integer, Unit> {
    public final Runnable onQuit;
    public final int kind;

    public DispatchLambda(Runnable onQuit, int kind) {
        this.onQuit = onQuit;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return Unit.INSTANCE;
        }
        Object value = OverlayHolder.overlayState.getValue();
        int progress = value instanceof Integer ? (Integer) value : -1;
        Function0<Unit> quit = () -> {
            onQuit.run();
            return Unit.INSTANCE;
        };
        ComponentsKt.quitDialog(progress, new NoOpAction(kind), quit, composer, 0);
        return Unit.INSTANCE;
    }
}
