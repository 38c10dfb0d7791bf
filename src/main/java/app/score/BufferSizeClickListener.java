/*
 * Handles two kinds of click in the audio input dialog. In mode 0, value is stored as the
 * buffer-size preference and the matching segment button is highlighted. In any other mode, value
 * is added to the latency correction and the label is refreshed.
 */
package app.score;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import app.misc.MiscUtils;
import app.view.FormViewUtils;

public final class BufferSizeClickListener implements View.OnClickListener {
    public final int mode;
    public final AudioInputDialog owner;
    public final int value;

    public BufferSizeClickListener(AudioInputDialog audioInputDialog, int value, int mode) {
        this.mode = mode;
        this.owner = audioInputDialog;
        this.value = value;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                SharedPreferences.Editor editorEdit = MiscUtils.getAppPreferences().edit();
                int selected = 10;
                int bufferMs = this.value;
                // Only 5 and 20 ms are kept as given; anything else falls back to 10 ms.
                editorEdit.putInt("audioInput.bufferMs", (bufferMs != 5 && bufferMs != 20) ? 10 : bufferMs).apply();
                // The stored value is read back and normalized again. For example, a value of 7 is
                // stored as 10, and the loop then selects the button whose BUFFER_OPTIONS_MS entry
                // is 10.
                int storedMs = MiscUtils.getAppPreferences().getInt("audioInput.bufferMs", 10);
                if (storedMs == 5 || storedMs == 20) {
                    selected = storedMs;
                }
                // Assumes BUFFER_OPTIONS_MS and bufferButtons each hold at least three entries at
                // matching positions.
                for (int i = 0; i < 3; i++) {
                    if (AudioInputDialog.BUFFER_OPTIONS_MS[i] == selected) {
                        AudioInputDialog audioInputDialog = this.owner;
                        TextView[] textViewArr = audioInputDialog.bufferButtons;
                        FormViewUtils.setSegmentSelected(textViewArr[i], textViewArr);
                    }
                }
                return;
            default:
                // value is a signed step, so a negative value lowers the correction.
                MiscUtils.setAudioLatencyCorrection(MiscUtils.getAudioLatencyCorrection() + this.value);
                this.owner.refreshLatencyLabel();
                return;
        }
    }
}
