package app.capture;

import java.util.List;

import n0.x0_2;

public final class FormSubmitAction implements zb.a_2 {
    public final e1.g_2 picker;
    public final PdfPageSelection config;
    public final nc.c_2 scope;
    public final x0_2 titleState;
    public final x0_2 selectedState;
    public final String template;
    public final x0_2 inputState;
    public final x0_2 submittingState;
    public final x0_2 messageState;
    public final x0_2 countState;

    /**
     * Argument order differs from field order: messageState comes before submittingState.
     */
    public FormSubmitAction(e1.g_2 pickerViewModel, PdfPageSelection config, nc.c_2 scope, x0_2 titleState, x0_2 selectedState, x0_2 inputState, x0_2 messageState, x0_2 submittingState, x0_2 countState, String template) {
        this.picker = pickerViewModel;
        this.config = config;
        this.scope = scope;
        this.titleState = titleState;
        this.selectedState = selectedState;
        this.inputState = inputState;
        this.messageState = messageState;
        this.submittingState = submittingState;
        this.countState = countState;
        this.template = template;
    }

    @Override
    public final Object invoke() {
        PdfPageSelection config = this.config;
        List forbidden = config.forbiddenStrings;
        PdfPageRenderer renderer = (PdfPageRenderer) titleState.getValue();
        // Without a renderer in titleState and a selected range, nothing happens and no message is
        // set.
        if (renderer != null) {
            ec.g_2 selected = (ec.g_2) selectedState.getValue();
            if (selected != null) {
                // This runs before validation, so it also runs when validation then fails.
                e1.g_2.a(picker);
                String name = hc.j_2.T((String) inputState.getValue()).toString();
                boolean containsForbidden = false;
                for (Object candidate : (Iterable) forbidden) {
                    // The forbidden check reads the raw input, while the empty check uses the
                    // result of hc.j_2.T.
                    if (hc.j_2.E((String) inputState.getValue(), (String) candidate)) {
                        containsForbidden = true;
                        break;
                    }
                }
                if (name.length() == 0) {
                    messageState.setValue(config.emptyNameMessage);
                } else if (containsForbidden) {
                    // The format receives all forbidden strings joined with single spaces.
                    messageState.setValue(String.format(config.forbiddenStringsMessage,
                            mb.k.S((Iterable) forbidden, " ", null, null, null, 62)));
                } else {
                    messageState.setValue(null);
                    // submittingState is set TRUE before the task launches and is also passed into
                    // the task.
                    submittingState.setValue(Boolean.TRUE);
                    int count = ((Number) countState.getValue()).intValue();
                    // count is read once here, so later changes to countState do not reach this
                    // task.
                    RecognitionTask task = new RecognitionTask(config, name, count, template, selected, renderer, submittingState, null);
                    ic.e0_2.t(scope, null, task, 3);
                }
            }
        }
        return lb.m_2.a;
    }
}
