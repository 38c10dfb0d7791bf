/*
 * Registers a MIDI device once the platform has opened it, then wires it up. The device joins the
 * hub's device list, and its name is queued for a delayed refresh. Change listeners run, each
 * output port gets a receiver for incoming bytes, and each input port is kept in the hub's map for
 * later sends.
 */
package app.midi;

import android.media.midi.MidiDevice;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.os.Handler;

import androidx.lifecycle.e0_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DeviceOpenListener implements MidiManager.OnDeviceOpenedListener {
    public final MidiDeviceManager hub;

    public DeviceOpenListener(MidiDeviceManager hub) {
        this.hub = hub;
    }

    @Override
    public final void onDeviceOpened(MidiDevice device) {
        final MidiDeviceManager hub = this.hub;
        final ArrayList<MidiDevice> deviceList = hub.devices;
        final HashMap<MidiDevice, List<MidiInputPort>> portsMap = hub.portsByDevice;

        // A null device means the open failed. A device that is already listed is skipped, so a
        // second open callback cannot register it or wire its ports twice.
        if (device == null || deviceList.contains(device)) {
            return;
        }

        deviceList.add(device);

        final e0_2 refreshTask = hub.refreshTask;
        final Handler handler = hub.handler;
        // Names go into the hub's deviceNames list, not its pendingNames. Removing refreshTask and
        // then posting it again means that devices opened within 300 ms of each other lead to a
        // single run.
        final ArrayList<String> pendingNames = hub.deviceNames;

        // Remember the device name and restart the delayed refresh
        String deviceName = MidiDeviceManager.getDeviceName(device.getInfo());
        if (deviceName != null && !pendingNames.contains(deviceName)) {
            pendingNames.add(deviceName);
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 300L);
        }

        // Notify listeners from a snapshot copy
        ArrayList<Runnable> listenerSnapshot = new ArrayList<>(hub.changeListeners);
        for (int i = 0, size = listenerSnapshot.size(); i < size; i++) {
            listenerSnapshot.get(i).run();
        }

        // Connect a receiver to each output port
        for (int i = 0; i < device.getInfo().getOutputPortCount(); i++) {
            MidiOutputPort outputPort = device.openOutputPort(i);
            if (outputPort != null) {
                outputPort.connect(new DeviceOutputReceiver(hub));
            }
        }

        // Prepare or retrieve the port list paired with this device
        List<MidiInputPort> reserved = portsMap.get(device);
        // An existing list is reused, so new ports are appended rather than replacing the old
        // ones. Only ports that opened non-null are kept.
        if (reserved == null) {
            reserved = new ArrayList<>();
            portsMap.put(device, reserved);
        }

        // Open all input ports
        for (int i = 0; i < device.getInfo().getInputPortCount(); i++) {
            MidiInputPort inputPort = device.openInputPort(i);
            if (inputPort != null) {
                reserved.add(inputPort);
            }
        }
    }
}
