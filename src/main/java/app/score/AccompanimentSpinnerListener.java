package app.score;

import android.view.View;
import android.widget.AdapterView;

/** The intro and outro spinners of the accompaniment panel: refresh the outro chords and the preview. */
public final class AccompanimentSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final AccompanimentDialog dialog;

    public AccompanimentSpinnerListener(AccompanimentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        dialog.updateOutroChordsSpinner();
        dialog.notifyChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
