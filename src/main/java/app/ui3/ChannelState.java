package app.ui3;

import app.model.KeySignature;

/**
 * A run of measures in one key: the first measure and the number of measures.
 */
public final class ChannelState {

    public KeySignature key;

    public int start;

    public int length;
}
