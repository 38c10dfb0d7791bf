/*
 * Holds the app-wide MIDI state as a lazily created singleton and sends note and program-change
 * messages to connected devices. start obtains the platform MIDI manager, asks it to open every
 * device it already knows and registers a hotplug callback. The open and hotplug callbacks run on
 * the main looper and fill the shared device list and port map that the send methods walk.
 */
package app.midi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.e0_2;

import app.model.DispatchAdapter;

import com.sc.scorecreator.RecordingActivity;

import app.ui3.AppSettings;

import v4.TextBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class MidiDeviceManager {
    public static MidiDeviceManager instance;

    public MidiManager midiManager;
    public RecordingActivity recorder;
    public DispatchAdapter listener;

    /**
     * Runnables run by the open and hotplug listeners when a device is added or removed. They
     * iterate a copy, so a listener may change this list.
     */
    public final ArrayList changeListeners = new ArrayList();

    public final ArrayList devices = new ArrayList();
    public final ArrayList pendingNames = new ArrayList();

    /**
     * Gains one line each time sendNote finds a device with no input ports.
     */
    public String statusLog = "";

    public final HashMap portsByDevice = new HashMap();
    public final ArrayList deviceNames = new ArrayList();

    public final e0_2 refreshTask = new e0_2(this, 2);
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static MidiDeviceManager getInstance() {
        if (instance == null) {
            instance = new MidiDeviceManager();
        }
        return instance;
    }

    /**
     * Returns null for virtual devices and when no usable name is found. The lookup tries the name
     * property, then the product property, then the Bluetooth device's name or, if that is empty,
     * its address. For example, an empty name with product "Keys" yields "Keys". A
     * SecurityException while reading the Bluetooth device leaves the name unset, so the result is
     * null.
     */
    public static String getDeviceName(MidiDeviceInfo deviceInfo) {
        if (deviceInfo.getType() == MidiDeviceInfo.TYPE_VIRTUAL) {
            return null;
        }

        String name = (String) deviceInfo.getProperties().get(MidiDeviceInfo.PROPERTY_NAME);
        if (name == null || name.isEmpty()) {
            name = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);
        }

        if (name == null || name.isEmpty()) {
            Object btDevice = deviceInfo.getProperties().get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
            if (btDevice instanceof BluetoothDevice) {
                try {
                    BluetoothDevice bt = (BluetoothDevice) btDevice;
                    if (bt.getName() != null && bt.getName().length() > 0) {
                        name = bt.getName();
                    } else {
                        name = bt.getAddress();
                    }
                } catch (SecurityException ignored) {
                }
            }
        }

        if (name == null || name.isEmpty()) {
            return null;
        }
        return name;
    }

    /**
     * Only devices with at least one output port count. Names are deduplicated in first-seen
     * order, so two devices both named "Keys" give one entry.
     */
    public final ArrayList listOutputNames() {
        ArrayList names = new ArrayList();
        int deviceCount = devices.size();
        for (int i = 0; i < deviceCount; i++) {
            MidiDevice device = (MidiDevice) devices.get(i);
            String name = null;
            if (device.getInfo().getOutputPortCount() > 0) {
                name = getDeviceName(device.getInfo());
            }
            if (name != null && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    public final void start() {
        // Once midiManager is set, later calls do nothing, so devices are opened and the callback
        // is registered once.
        if (midiManager != null) {
            return;
        }

        midiManager = (MidiManager) AppSettings.appContext.getSystemService(Context.MIDI_SERVICE);
        devices.clear();
        portsByDevice.clear();

        MidiDeviceInfo[] deviceInfo = midiManager.getDevices();

        int deviceCount = deviceInfo.length;
        for (int i = 0; i < deviceCount; ++i) {
            MidiDeviceInfo di = deviceInfo[i];
            // Bluetooth devices are opened here too, while the hotplug listener skips them. Each
            // successful open arrives later in DeviceOpenListener.
            midiManager.openDevice(
                    di,
                    new DeviceOpenListener(this),
                    new Handler(Looper.getMainLooper())
            );
        }

        pendingNames.clear();
        midiManager.registerDeviceCallback(
                new DeviceHotplugListener(this),
                new Handler(Looper.getMainLooper()));
    }

    /**
     * Writes three bytes to every input port of every listed device. The status is the channel
     * ORed with 0x90 for on or 0x80 for off, so channel 2 on gives 0x92. Send exceptions are
     * swallowed, so the remaining ports are still tried.
     */
    public final void sendNote(byte channel, byte note, byte velocity, boolean noteOn) {
        for (int i = 0; i < devices.size(); ++i) {
            MidiInputPort inputPort;
            MidiDevice d = (MidiDevice) devices.get(i);
            List ports = (List) portsByDevice.get(d);
            if (ports.size() == 0) {
                statusLog = TextBuilder.concat(new StringBuilder(), statusLog, "\nNo input ports to sent MIDI events");
            }

            for (Iterator it = ports.iterator(); it.hasNext(); ) {
                byte[] buffer = new byte[32];
                inputPort = (MidiInputPort) it.next();
                int offset = 0;
                int nByte = 0;
                byte status = noteOn ? (byte) (channel | 0x90) : (byte) (channel | 0x80);
                buffer[nByte++] = status;
                byte b1 = note;
                buffer[nByte++] = b1;
                byte b2 = velocity;
                buffer[nByte++] = b2;
                try {
                    inputPort.send(buffer, offset, nByte);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Uses the same per-port loop with two bytes: b1 ORed with 0xC0, so b1 = 5 gives 0xC5,
     * followed by b2. Devices without input ports are not logged here.
     */
    public final void sendProgramChange(byte b1, byte b2) {
        for (int i = 0; i < devices.size(); ++i) {
            MidiInputPort inputPort;
            MidiDevice d = (MidiDevice) devices.get(i);
            List ports =  (List) portsByDevice.get(d);
            for (Iterator it = ports.iterator(); it.hasNext(); ) {
                byte[] buffer = new byte[32];
                inputPort = (MidiInputPort) it.next();
                int offset = 0;
                int nByte = 0;
                byte status = (byte) (b1 | 0xC0);
                buffer[nByte++] = status;
                buffer[nByte++] = b2;
                try {
                    inputPort.send(buffer, offset, nByte);
                } catch (Exception e) {
                }
            }
        }
    }
}
