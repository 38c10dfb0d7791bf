/*
 * Checks and submits a recognition request built from Compose state. It reads a PdfPageRenderer
 * and a selected page range, checks the trimmed name for emptiness and the raw input against
 * config.forbiddenStrings, and writes any error text to messageState. When every check passes, it
 * sets submittingState and launches a RecognitionTask in the given coroutine scope.
 */
package app.capture;

import java.util.List;

import androidx.compose.runtime.MutableState;

public final class FormSubmitAction implements kotlin.jvm.functions.Function0 {
    public final androidx.compose.ui.focus.FocusManager picker;
    public final PdfPageSelection config;
    public final kotlinx.coroutines.CoroutineScope scope;
    public final MutableState titleState;
    public final MutableState selectedState;
    public final String template;
    public final MutableState inputState;
    public final MutableState submittingState;
    public final MutableState messageState;
    public final MutableState countState;

    /**
     * The parameters come in a different order from the fields: messageState comes before
     * submittingState and countState, and template comes last.
     */
    public FormSubmitAction(androidx.compose.ui.focus.FocusManager pickerViewModel, PdfPageSelection config, kotlinx.coroutines.CoroutineScope scope, MutableState titleState, MutableState selectedState, MutableState inputState, MutableState messageState, MutableState submittingState, MutableState countState, String template) {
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
        // Nothing happens, not even focus clearing, unless titleState holds a PdfPageRenderer and
        // selectedState holds a range.
        if (renderer != null) {
            kotlin.ranges.IntRange selected = (kotlin.ranges.IntRange) selectedState.getValue();
            if (selected != null) {
                picker.clearFocus(false);
                // The trimmed name is used for the empty check and for the task. The forbidden
                // loop below reads the untrimmed input.
                String name = kotlin.text.StringsKt.trim((CharSequence) (String) inputState.getValue()).toString();
                boolean containsForbidden = false;
                // The loop stops at the first entry for which hc.j_2.E(input, entry) is true.
                for (Object candidate : (Iterable) forbidden) {
                    if (hc.j_2.E((String) inputState.getValue(), (String) candidate)) {
                        containsForbidden = true;
                        break;
                    }
                }
                // The empty check wins over the forbidden check: an input of only spaces reports
                // emptyNameMessage even when it also matched a forbidden entry.
                if (name.length() == 0) {
                    messageState.setValue(config.emptyNameMessage);
                } else if (containsForbidden) {
                    // The entries are joined with single spaces and no limit, and the result is
                    // the one format argument. For example, entries "/" and ":" are passed as "/
                    // :".
                    messageState.setValue(String.format(config.forbiddenStringsMessage,
                            kotlin.collections.CollectionsKt.joinToString((Iterable) forbidden, " ", "", "", -1, "...", null)));
                } else {
                    messageState.setValue(null);
                    submittingState.setValue(Boolean.TRUE);
                    int count = ((Number) countState.getValue()).intValue();
                    RecognitionTask task = new RecognitionTask(config, name, count, template, selected, renderer, submittingState, null);
                    // The task runs in scope with no extra context and the default start mode.
                    // This method returns without waiting for the task.
                    kotlinx.coroutines.BuildersKt.launch$default(scope, null, null, task, 3, null);
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
