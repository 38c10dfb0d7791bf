/*
 * Plain holder for a label and a start and end tick.
 */
package app.edit.undo;

public final class PlayInfo {
    public String label = "";
    public long startTick;
    public long endTick;

    public PlayInfo() {
    }
}
