/*
 * Immutable pair of long values, start and end, and the constructor does not keep its flags
 * argument.
 */
package util.range;

public final class RangePair {
    
    public final long start;
    
    public final long end;

    public RangePair(long start, long end, int flags) {
        this.start = start;
        this.end = end;
        return;
    }
}
