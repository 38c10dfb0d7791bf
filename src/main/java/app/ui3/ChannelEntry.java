/*
 * Mutable pair of a ChordSymbol config and an integer count.
 */
package app.ui3;

import app.model.ChordSymbol;

public final class ChannelEntry {
    public ChordSymbol config;
    public int count;
}
