/*
 * Handles three kinds of click for an audio input dialog, and action picks which one runs: 0 opens
 * a popup for choosing the input device, 1 starts latency calibration, and any other value removes
 * the dialog view from its parent. Every branch reads and writes fields of the shared host dialog.
 * The host's dirty flag is set as soon as calibration begins, and while it stays true further
 * calibration clicks return at once. Calibration either posts a task to the main looper or runs a
 * measuring task on a named background thread, and both paths are given the same DispatchAdapter.
 */
package app.score;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sc.scorecreator.R;

import java.util.ArrayList;

import app.misc.MiscUtils;
import app.model.DispatchAdapter;
import app.ui3.BackgroundTask;

public final class AudioInputClickListener implements View.OnClickListener {
    /**
     * Fixed at construction and selects the onClick branch.
     */
    public final int action;
    public final AudioInputDialog host;

    public AudioInputClickListener(AudioInputDialog audioInputDialog, int action) {
        this.action = action;
        this.host = audioInputDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                AudioInputDialog audioInputDialog = this.host;
                Context context = audioInputDialog.context;
                // The device list and the name list are read side by side, so the name at index i
                // labels the device at index i.
                ArrayList audioInputDevices = MiscUtils.getAudioInputDevices(context);
                ArrayList deviceNames = MiscUtils.uniqueDeviceNames(audioInputDevices);
                // Null when no device is saved, so the Automatic entry stays checked.
                AudioDeviceInfo deviceInfo = MiscUtils.findSavedAudioDevice(context);
                CardPopupMenu cardPopupMenu = new CardPopupMenu(context, audioInputDialog.deviceButton);
                cardPopupMenu.title = context.getString(R.string.audio_input_device);
                android.view.Menu popup = cardPopupMenu.menu.getMenu();
                // Item id 1 is Automatic. Device i gets id i + 2 and order i + 1, so it sorts
                // after Automatic; for example, the third device (index 2) gets id 4.
                popup.add(0, 1, 0, R.string.audio_input_automatic);
                int checkedId = 1;
                for (int index = 0; index < audioInputDevices.size(); index++) {
                    popup.add(0, index + 2, index + 1, (CharSequence) deviceNames.get(index));
                    if (deviceInfo != null) {
                        // Devices are matched by id rather than by object, so a freshly listed
                        // device still matches the saved one.
                        if (((AudioDeviceInfo) audioInputDevices.get(index)).getId() == deviceInfo.getId()) {
                            checkedId = index + 2;
                        }
                    }
                }
                cardPopupMenu.addCheckedIds(checkedId);
                // The listener receives the same device list the item ids were built from, so it
                // can map an id back to a device.
                cardPopupMenu.itemClickListener = new app.ui4.MenuItemClickListener2(2, audioInputDialog, audioInputDevices);
                cardPopupMenu.show();
                return;
            case 1:
                AudioInputDialog audioInputDialog2 = this.host;
                TextView textView = audioInputDialog2.calibrateButton;
                Context context2 = audioInputDialog2.context;
                if (audioInputDialog2.dirty) {
                    return;
                }
                // A result of 0 means the permission is granted. Without it, a request with code 0
                // is made only when the context is an Activity, and in both cases this click
                // returns without calibrating, so the user has to click again.
                if (ContextCompat.checkSelfPermission(context2, "android.permission.RECORD_AUDIO") != 0) {
                    if (context2 instanceof Activity) {
                        ActivityCompat.requestPermissions((Activity) context2, new String[]{"android.permission.RECORD_AUDIO"}, 0);
                        return;
                    }
                    return;
                }
                // The host is marked busy and the button dimmed before any work starts, so the
                // guard above stops a second click.
                audioInputDialog2.dirty = true;
                textView.setEnabled(false);
                textView.setAlpha(0.4f);
                audioInputDialog2.calibrateNoteView.setText(R.string.audio_input_calibrating);
                DispatchAdapter dispatchAdapter = new DispatchAdapter(audioInputDialog2, 17);
                Handler scheduledExecutorService = new Handler(Looper.getMainLooper());
                // With any of these output device types present, calibration is skipped.
                boolean halAdjusted = false;
                // getDevices(2) returns output devices only.
                for (AudioDeviceInfo deviceInfo2 : ((AudioManager) context2.getSystemService("audio")).getDevices(2)) {
                    switch (deviceInfo2.getType()) {
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 11:
                        case 22:
                        case 23:
                        case 26:
                        case 27:
                            halAdjusted = true;
                            break;
                    }
                }
                if (halAdjusted) {
                    scheduledExecutorService.post(new androidx.lifecycle.e0_2(dispatchAdapter, 7));
                    return;
                } else {
                    // Otherwise the measurement runs off the main thread, and the main-looper
                    // handler is passed to it.
                    new Thread(new BackgroundTask(context2, scheduledExecutorService, dispatchAdapter, 0), "Latency calibration").start();
                    return;
                }
            default:
                AudioInputDialog audioInputDialog3 = this.host;
                audioInputDialog3.parentView.removeView(audioInputDialog3.dialogView);
                return;
        }
    }
}
