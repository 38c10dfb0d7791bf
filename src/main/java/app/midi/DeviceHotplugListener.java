package app.midi;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reacts to devices being plugged in or removed. start() registers it with a main-looper handler,
 * so these callbacks share the main thread with DeviceOpenListener.
 */
public final class DeviceHotplugListener extends MidiManager.DeviceCallback {
    public final MidiDeviceManager hub;

    public DeviceHotplugListener(MidiDeviceManager hub) {
        this.hub = hub;
    }

    @Override
    public final void onDeviceAdded(MidiDeviceInfo deviceInfo) {
        final MidiDeviceManager hub = this.hub;
        ArrayList<MidiDevice> deviceList = hub.devices;
        
        // Linear search to check if the device is already registered
        MidiDevice existingDevice = null;
        for (int i = 0, size = deviceList.size(); i < size; i++) {
            MidiDevice currentDevice = deviceList.get(i);
            if (currentDevice.getInfo().getId() == deviceInfo.getId()) {
                existingDevice = currentDevice;
                break;
            }
        }

        // Open the device unless it is already registered or is a Bluetooth device
        if (existingDevice == null && deviceInfo.getProperties().get("bluetooth_device") == null) {
            // Opening is asynchronous; the device only enters the list in DeviceOpenListener. That
            // listener also rejects duplicates, since two adds can arrive before either open
            // completes.
            hub.midiManager.openDevice(deviceInfo, 
                new DeviceOpenListener(hub), 
                new Handler(Looper.getMainLooper())
            );
        }
    }

    @Override
    public final void onDeviceRemoved(MidiDeviceInfo deviceInfo) {
        final MidiDeviceManager hub = this.hub;
        // Cleared on every removal, even when the removed device was never tracked.
        hub.pendingNames.clear();
        
        MidiDevice deviceToRemove = null;
        final ArrayList<MidiDevice> deviceList = hub.devices;
        
        // Find target device record by matching IDs via a standard linear loop
        for (int i = 0, size = deviceList.size(); i < size; i++) {
            MidiDevice currentDevice = deviceList.get(i);
            if (currentDevice.getInfo().getId() == deviceInfo.getId()) {
                deviceToRemove = currentDevice;
                break;
            }
        }

        if (deviceToRemove != null) {
            // Clean up tracking lists
            deviceList.remove(deviceToRemove);
            // Both records are dropped before closing, so the change listeners below no longer see
            // this device or its ports.
            hub.portsByDevice.remove(deviceToRemove);

            // Close the removed device
            try {
                // A close failure is ignored because the device is already detached from every
                // list.
                deviceToRemove.close();
            } catch (IOException ignored) {
            }

            // Notify listeners from a snapshot copy
            final ArrayList<Runnable> listenerSnapshot = new ArrayList<>(hub.changeListeners);
            // Listeners run only when a tracked device was removed. The copy lets a listener add
            // or remove listeners without disturbing this loop.
            for (int i = 0, iSize = listenerSnapshot.size(); i < iSize; i++) {
                listenerSnapshot.get(i).run();
            }
        }
    }
}
