/*
 * Routes spinner selections to a HarmonyVoicePanel according to the id given at construction. With
 * id 0 the selected position picks a harmony voice label, clamped to 0..3 so any position maps to
 * one of the first four labels; any other id asks the panel to refresh its voice type. Clearing
 * the selection does nothing for any id.
 */
package app.score;

import android.view.View;
import android.widget.AdapterView;

public final class ItemSelectListener implements AdapterView.OnItemSelectedListener {

    public final int id;
    public final HarmonyVoicePanel panel;

    public ItemSelectListener(HarmonyVoicePanel harmonyVoicePanel, int id) {
        this.id = id;
        this.panel = harmonyVoicePanel;
    }

    private void onTypeNothingSelected(AdapterView adapterView) {
    }

    private void onVoiceNothingSelected(AdapterView adapterView) {
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView adapterView, View view, int i, long j) {
        switch (this.id) {
            case 0:
                this.panel.typeNoteLabel.setText(HarmonyVoicePanel.HARMONY_VOICE_LABELS[Math.max(0, Math.min(3, i))]);
                break;
            default:
                this.panel.refreshVoiceType();
                break;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView adapterView) {
        switch (this.id) {
        }
    }
}
