/*
 * Holds a ChordSymbol anchor plus start and end indexes defaulting to zero.
 */
package app.model;

public final class Span {
    public ChordSymbol anchor;
    public int startIndex = 0;
    public int endIndex = 0;
}
