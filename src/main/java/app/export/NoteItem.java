/*
 * Timed item whose typed payload is a Duration, stored in note beside the inherited fields.
 */
package app.export;

import app.model.Duration;

public final class NoteItem extends TimedItem {
  public Duration note;
}
