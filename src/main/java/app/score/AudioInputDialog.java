/*
 * Builds the panel once from its parent view: inflates the layout, attaches it, gives each button
 * a listener that holds this dialog and a code, marks the stored buffer size and fills the device
 * and latency labels. show() then sizes the panel and makes it visible on top. The labels are set
 * only when the refresh methods run, so later changes to the device or correction appear only
 * after those methods are called again.
 */
package app.score;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sc.scorecreator.R;

import app.misc.MiscUtils;
import app.util.ListUtils;
import app.view.FormViewUtils;

/**
 * Audio input settings panel laid over a parent view: input device, input buffer size, latency
 * correction (with repeat on long press) and latency calibration. Its buttons are handled by
 * AudioInputClickListener, BufferSizeClickListener and RepeatLongClickListener.
 */
public final class AudioInputDialog {
    /** Input buffer sizes offered, in ms; index-aligned with bufferButtons. */
    public static final int[] BUFFER_OPTIONS_MS = {5, 10, 20};

    public final Context context;
    public final ViewGroup parentView;
    public final View dialogView;
    public final View panel;
    public final float density;
    public final TextView deviceButton;
    public final TextView[] bufferButtons;
    public final TextView latencyLabel;
    public final TextView calibrateButton;
    public final TextView calibrateNoteView;
    /** Set while a calibration runs. */
    public boolean dirty;

    public AudioInputDialog(ViewGroup parent) {
        this.context = parent.getContext();
        this.parentView = parent;
        this.density = this.context.getResources().getDisplayMetrics().density;
        this.dialogView = LayoutInflater.from(this.context).inflate(R.layout.dialog_audio_input, parent, false);
        // panel is the inner view found by id and is the one updateDialogWidth resizes; dialogView
        // is the whole inflated layout that show() makes visible.
        this.panel = ListUtils.attachAndFind(-1, -1, parent, this.dialogView, R.id.loAudioInputDialog);
        this.deviceButton = this.dialogView.findViewById(R.id.btnAudioInputDevice);
        this.bufferButtons = new TextView[]{this.dialogView.findViewById(R.id.btnAudioInputBuffer5),
                this.dialogView.findViewById(R.id.btnAudioInputBuffer10),
                this.dialogView.findViewById(R.id.btnAudioInputBuffer20)};
        this.latencyLabel = this.dialogView.findViewById(R.id.txtAudioInputLatency);
        this.calibrateButton = this.dialogView.findViewById(R.id.btnAudioInputCalibrate);
        this.calibrateNoteView = this.dialogView.findViewById(R.id.txtAudioInputCalibrateNote);
        // Codes 0, 1 and 2 tell AudioInputClickListener whether the device, calibrate or done
        // button was pressed.
        this.deviceButton.setOnClickListener(new AudioInputClickListener(this, 0));
        this.calibrateButton.setOnClickListener(new AudioInputClickListener(this, 1));
        this.dialogView.findViewById(R.id.btnAudioInputDone).setOnClickListener(new AudioInputClickListener(this, 2));
        // Falls back to 10 ms when nothing is stored.
        int saved = MiscUtils.getAppPreferences().getInt("audioInput.bufferMs", 10);
        // Only 5 and 20 ms are kept as stored; anything else shows as 10 ms.
        if (saved != 5 && saved != 20) {
            saved = 10;
        }
        // Each buffer button gets its own ms value with code 0; because saved is now one of the
        // three options, exactly one button is marked selected.
        for (int i = 0; i < BUFFER_OPTIONS_MS.length; i++) {
            this.bufferButtons[i].setOnClickListener(new BufferSizeClickListener(this, BUFFER_OPTIONS_MS[i], 0));
            if (BUFFER_OPTIONS_MS[i] == saved) {
                FormViewUtils.setSegmentSelected(this.bufferButtons[i], this.bufferButtons);
            }
        }
        View minus = this.dialogView.findViewById(R.id.btnAudioInputLatencyMinus);
        View plus = this.dialogView.findViewById(R.id.btnAudioInputLatencyPlus);
        // The same listener class with code 1 gets a step of -1 for minus and +1 for plus; a long
        // press passes the same step to RepeatLongClickListener.
        minus.setOnClickListener(new BufferSizeClickListener(this, -1, 1));
        plus.setOnClickListener(new BufferSizeClickListener(this, 1, 1));
        minus.setOnLongClickListener(new RepeatLongClickListener(this, -1));
        plus.setOnLongClickListener(new RepeatLongClickListener(this, 1));
        refreshDeviceLabel();
        refreshLatencyLabel();
    }

    public final void show() {
        // The width is set before showing so the panel fits the parent's current size;
        // bringToFront raises it above its sibling views.
        updateDialogWidth();
        this.dialogView.setVisibility(View.VISIBLE);
        this.dialogView.bringToFront();
    }

    /** 400 dp wide, narrowed to fit the parent with a 32 dp margin. */
    public final void updateDialogWidth() {
        // With density 2 this is 800 px.
        int preferred = Math.round(400 * this.density);
        int parentWidth = this.parentView.getWidth();
        ViewGroup.LayoutParams params = this.panel.getLayoutParams();
        // A parent that has not been laid out yet reports width 0, and then the preferred width is
        // used unchanged.
        params.width = parentWidth > 0 ? ListUtils.fitWidth(this.density, 32.0f, parentWidth, preferred) : preferred;
        this.panel.setLayoutParams(params);
    }

    public final void refreshLatencyLabel() {
        // The correction value comes from MiscUtils and is formatted by the string resource.
        this.latencyLabel.setText(this.context.getString(R.string.audio_input_latency_value, MiscUtils.getAudioLatencyCorrection()));
    }

    /** Shows the saved input device, or "automatic" when none is saved or it is not connected. */
    public final void refreshDeviceLabel() {
        AudioDeviceInfo device = MiscUtils.findSavedAudioDevice(this.context);
        // A found device whose product name is null or empty also shows the automatic label.
        CharSequence name = device != null ? device.getProductName() : null;
        this.deviceButton.setText(name != null && name.length() > 0 ? name : this.context.getString(R.string.audio_input_automatic));
    }
}
