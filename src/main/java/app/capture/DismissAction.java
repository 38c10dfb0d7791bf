package app.capture;

public final class DismissAction implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final androidx.compose.ui.focus.FocusManager viewModel;

    public DismissAction(androidx.compose.ui.focus.FocusManager pickerViewModel, int i) {
        this.mode = i;
        this.viewModel = pickerViewModel;
    }

    /**
     * The argument is never used, and both modes call androidx.compose.ui.focus.FocusManager.a on the view model.
     */
    @Override
    public final Object invoke(Object obj) {
        int i = mode;
        androidx.compose.ui.geometry.Offset it = (androidx.compose.ui.geometry.Offset) obj;
        switch (i) {
            case 0:
                viewModel.clearFocus(false);
                break;
            default:
                viewModel.clearFocus(false);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
