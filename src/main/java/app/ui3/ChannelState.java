package app.ui3;

import app.model.KeySignature;

/**
 * Groups a KeySignature with a start tick and an end tick.
 */
public final class ChannelState {

    public KeySignature channel;

    public int startTick;

    public int endTick;
}
