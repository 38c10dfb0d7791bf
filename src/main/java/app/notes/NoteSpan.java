/*
 * Simultaneous notes within one measure; tied means the run continues.
 */
package app.notes;

import java.util.ArrayList;

public final class NoteSpan {
  public int start, length;
  public ArrayList notes;
  public boolean tied;
}
