// Stand-in for the MIDI-file library (com.pdrogfer.mididroid): Controller channel event.
package com.pdrogfer.mididroid.event;

public class Controller extends ChannelEvent {
    public Controller(long tick, int channel, int controllerType, int value) {
        super(tick, 0, CONTROLLER, channel, controllerType, value);
    }

    public Controller(long tick, long delta, int channel, int controllerType, int value) {
        super(tick, delta, CONTROLLER, channel, controllerType, value);
    }

    public int getControllerType() { return mValue1; }
    public int getValue() { return mValue2; }
}
