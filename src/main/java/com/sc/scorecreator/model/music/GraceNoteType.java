/*
 * Lists the grace note kinds, with GRACE_NOTE_NONE meaning no grace note.
 */
package com.sc.scorecreator.model.music;

public enum GraceNoteType {
  GRACE_NOTE_NONE,
  GRACE_NOTE_ACCI,
  GRACE_NOTE_APPO
}
