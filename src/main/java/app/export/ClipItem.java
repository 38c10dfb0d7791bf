/*
 * Timed item whose typed payload is a KeySignature, stored in clip beside the inherited fields.
 */
package app.export;

import app.model.KeySignature;

public final class ClipItem extends TimedItem {
  public KeySignature clip;
}
