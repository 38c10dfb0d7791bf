/*
 * Handles selection for two different spinners chosen by mode. In mode 0 the position indexes
 * SettingActivity.chordInstruments and stores that entry's MIDI program, while any other mode
 * stores the position itself as the count-in setting. Clearing the selection does nothing in
 * either mode.
 */
package app.ui4;

import android.view.View;
import android.widget.AdapterView;

import com.sc.scorecreator.SettingActivity;

import app.ui3.AppSettings;

public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final int mode;

    public ItemSelectedListener(int mode) {
        this.mode = mode;
    }

    private void onItemSelected0(AdapterView<?> adapterView, View view, int position, long id) {
        // Position must lie within chordInstruments, so the spinner's entries have to match that
        // array in order and count.
        AppSettings.setChordPlaybackSound(SettingActivity.chordInstruments[position].midiProgram);
    }

    private void onItemSelected1(AdapterView<?> adapterView, View view, int position, long id) {
        // The raw position is stored, so entry order in the spinner defines the count-in values.
        AppSettings.setPlaybackCountIn(position);
    }

    private void onNothingSelected0(AdapterView<?> adapterView) {}
    private void onNothingSelected1(AdapterView<?> adapterView) {}

    @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (mode) {
            case 0: onItemSelected0(adapterView, view, position, id); break;
            default: onItemSelected1(adapterView, view, position, id);
        }
    } @Override public void onNothingSelected(AdapterView<?> adapterView) { switch (mode) { case 0: onNothingSelected0(adapterView); break;
            default: onNothingSelected1(adapterView); } }
}
