package app.capture;

public final class DismissAction implements zb.c_2 {
    public final int mode;
    public final e1.g_2 viewModel;

    public DismissAction(e1.g_2 pickerViewModel, int i) {
        this.mode = i;
        this.viewModel = pickerViewModel;
    }

    /**
     * The argument is never used, and both modes call e1.g_2.a on the view model.
     */
    @Override
    public final Object invoke(Object obj) {
        int i = mode;
        f1.c_2 it = (f1.c_2) obj;
        switch (i) {
            case 0:
                e1.g_2.a(viewModel);
                break;
            default:
                e1.g_2.a(viewModel);
                break;
        }
        return lb.m_2.a;
    }
}
