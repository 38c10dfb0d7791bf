/*
 * Models a chord symbol as a root letter, an optional slash bass letter, an accidental for each
 * and a chord type. It renders the symbol as text and converts the type to and from a textual
 * name. It also computes the chord's pitches as semitone offsets from C. The static arrays
 * CHORD_TYPES, TYPE_DISPLAY_NAMES and TYPE_NAMES are index-aligned, so a lookup finds a type's
 * position in CHORD_TYPES and reads the same position in a name array.
 */
package com.sc.scorecreator.model.music;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Chord implements Serializable {
  /**
   * Letter names in order, so a position 0..6 is a note index used by getRootIndex, getBassIndex
   * and getNoteNameFromNoteIndex.
   */
  public static final String[] NOTE_NAMES = {"C", "D", "E", "F", "G", "A", "B"};
  /**
   * Semitone offset from C for each letter in NOTE_NAMES at the same position, e.g. F at index 3
   * maps to 5.
   */
  public static final int[] NOTE_SCALE_INDEXES = {0, 2, 4, 5, 7, 9, 11};
  /**
   * Array order, not ChordType declaration order or its val, sets the index shared with both name
   * arrays; e.g. DIM_7TH sits at position 7 here but has val 15, so reordering any one of the
   * three arrays breaks the pairing.
   */
  public static ChordType[] CHORD_TYPES = {
    ChordType.MAJOR,
    ChordType.MINOR,
    ChordType.AUGMENTED,
    ChordType.DIM,
    ChordType.SEVENTH,
    ChordType.MINOR_7TH,
    ChordType.MAJOR_7TH,
    ChordType.DIM_7TH,
    ChordType.AUG_7TH,
    ChordType.HALF_DIM,
    ChordType.MINOR_MAJOR_7TH,
    ChordType.SIXTH,
    ChordType.MINOR_6TH,
    ChordType.NINTH,
    ChordType.MINOR_9TH,
    ChordType.MAJOR_9TH,
    ChordType.ELEVENTH,
    ChordType.MAJOR_11TH,
    ChordType.MINOR_11TH,
    ChordType.THIRTEENTH,
    ChordType.MAJOR_13TH,
    ChordType.MINOR_13,
    ChordType.SUS2,
    ChordType.SUS4
  };
  // Names shown next to the root in the chord symbol
  static String[] TYPE_DISPLAY_NAMES =
      new String[] {
        "",
        "m",
        "+",
        "dim",
        "7",
        "m7",
        "maj7",
        "dim7",
        "+7",
        "m7b5",
        "m(maj7)",
        "6",
        "m6",
        "9",
        "m9",
        "maj9",
        "11",
        "maj11",
        "m11",
        "13",
        "maj13",
        "m13",
        "sus2",
        "sus4"
      };
  // Textual type names, parallel to CHORD_TYPES
  static String[] TYPE_NAMES =
      new String[] {
        "major",
        "minor",
        "augmented",
        "diminished",
        "dominant",
        "minor-seventh",
        "major-seventh",
        "diminished-seventh",
        "augmented-seventh",
        "half-diminished",
        "major-minor",
        "major-sixth",
        "minor-sixth",
        "dominant-ninth",
        "minor-ninth",
        "major-ninth",
        "dominant-11th",
        "major-11th",
        "minor-11th",
        "dominant-13th",
        "major-13th",
        "minor-13th",
        "suspended-second",
        "suspended-fourth"
      };
  /**
   * NONE means no sign is written or applied; toString and getScaleIndexes compare against it.
   */
  private Accidental rootAccidental;
  private Accidental bassAccidental;
  private ChordType type;
  /**
   * Null means no chord: toString then returns an empty string.
   */
  private String rootName;
  /**
   * Null means there is no slash bass, so toString adds no "/x" and getScaleIndexes adds no bass
   * offset.
   */
  private String bassName;

  /**
   * Names stay null, so the chord renders as "" until setRootName is called.
   */
  public Chord() {
    rootAccidental = Accidental.NONE;
    bassAccidental = Accidental.NONE;
    type = ChordType.MAJOR;
  }

  /**
   * Copies all five fields; names are immutable Strings and the rest are enums, so the copy can be
   * changed without affecting the original.
   */
  public Chord(Chord other) {
    this.rootName = other.rootName;
    this.rootAccidental = other.rootAccidental;
    this.bassName = other.bassName;
    this.bassAccidental = other.bassAccidental;
    this.type = other.type;
  }

  @Override
  public String toString() {
    // Any accidental or type is ignored when there is no root.
    if (rootName == null) {
      return "";
    }
    String rn = rootName;
    if (rootAccidental != Accidental.NONE) {
      // SHARP writes "#" and every other non-NONE accidental writes "b".
      rn += (rootAccidental == Accidental.SHARP) ? "#" : "b";
    }
    String tn = "";
    // Finds the type's position in CHORD_TYPES to pick its suffix; if the type is not found, no
    // suffix is added.
    for (int i = 0; i < CHORD_TYPES.length; ++i) {
      if (type == CHORD_TYPES[i]) {
        tn = TYPE_DISPLAY_NAMES[i];
        break;
      }
    }
    // Example: root "F" with SHARP, type MINOR_7TH and bass "A" with NONE gives "F#m7/A".
    String chordStr = rn + tn;
    if (bassName != null) {
      chordStr += "/" + bassName;
      if (bassAccidental != Accidental.NONE) {
        // The bass accidental goes after the bass letter, e.g. "/Bb".
        chordStr += (bassAccidental == Accidental.SHARP) ? "#" : "b";
      }
    }
    return chordStr;
  }

  /**
   * Returns the TYPE_NAMES entry at the type's CHORD_TYPES position, or "" if the type is not in
   * that array.
   */
  public String getChordTypeAsString() {
    for (int i = 0; i < CHORD_TYPES.length; ++i) {
      if (type == CHORD_TYPES[i]) {
        return TYPE_NAMES[i];
      }
    }
    return "";
  }

  /**
   * Reverses getChordTypeAsString with a case-insensitive match, so "Minor-Seventh" gives
   * MINOR_7TH; a null or unknown name falls back to MAJOR.
   */
  public static ChordType getChordTypeFromString(String name) {
    for (int i = 0; i < TYPE_NAMES.length; ++i) {
      if (TYPE_NAMES[i].equalsIgnoreCase(name)) {
        return CHORD_TYPES[i];
      }
    }
    return ChordType.MAJOR;
  }

  public static String getNoteNameFromNoteIndex(int index) {
    // Wraps indexes past 6, e.g. 9 gives "E"; a negative index leaves a negative remainder, so
    // callers must pass a value of zero or more.
    return NOTE_NAMES[index % 7];
  }

  /**
   * Returns the root letter's position in NOTE_NAMES; a null or unmatched name returns 0, which
   * cannot be told apart from "C".
   */
  public byte getRootIndex() {
    for (int i = 0; i < 7; ++i) {
      if (NOTE_NAMES[i].equals(rootName)) {
        return (byte) (i % 7);
      }
    }
    return 0;
  }

  /**
   * Same lookup as getRootIndex but for the bass letter, again returning 0 when bassName matches
   * no letter.
   */
  public byte getBassIndex() {
    for (int i = 0; i < 7; ++i) {
      if (NOTE_NAMES[i].equals(bassName)) {
        return (byte) (i % 7);
      }
    }
    return 0;
  }

  /**
   * Builds semitone offsets from C, with the bass first when there is one and the chord tones
   * after it. Only SHARP and FLAT shift a letter, by one semitone each way.
   */
  public List<Integer> getScaleIndexes() {
    List<Integer> indexes = new ArrayList<>();
    if (bassName != null) {
      byte bass = getBassIndex();
      int i = NOTE_SCALE_INDEXES[bass];
      if (bassAccidental == Accidental.SHARP) {
        i += 1;
      } else if (bassAccidental == Accidental.FLAT) {
        i -= 1;
      }
      // Drops the bass an octave so it sits below the chord tones.
      i -= 12;
      indexes.add(i);
    }
    List<Integer> baseIndexes = getScaleIndexesForCChord(type);
    byte root = getRootIndex();
    int i = NOTE_SCALE_INDEXES[root];
    if (rootAccidental == Accidental.SHARP) {
      i += 1;
    } else if (rootAccidental == Accidental.FLAT) {
      i -= 1;
    }
    for (int bi : baseIndexes) {
      // Example: G7 over B gives a bass of 11 - 12 = -1 and a root of 7. With the SEVENTH template
      // 0, 4, 7 and 10 the result is [-1, 7, 11, 14, 17].
      indexes.add(i + bi);
    }
    return indexes;
  }

  /**
   * Gives the chord tones in semitones above a C root, which getScaleIndexes shifts to the actual
   * root. Every ChordType has a case, and a null type makes the switch throw.
   */
  List<Integer> getScaleIndexesForCChord(ChordType type) {
    List<Integer> indexes = new ArrayList<>();
    switch (type) {
      case MAJOR:
        indexes.add(0);
        indexes.add(4);
        indexes.add(7);
        break;
      case MINOR:
        indexes.add(0);
        indexes.add(3);
        indexes.add(7);
        break;
      case AUGMENTED:
        indexes.add(0);
        indexes.add(4);
        indexes.add(8);
        break;
      case DIM:
        indexes.add(0);
        indexes.add(3);
        indexes.add(6);
        break;
      case SEVENTH:
        indexes.add(0);
        indexes.add(4);
        indexes.add(7);
        indexes.add(10);
        break;
      case MINOR_7TH:
        indexes.add(0);
        indexes.add(3);
        indexes.add(7);
        indexes.add(10);
        break;
      case MAJOR_7TH:
        indexes.add(0);
        indexes.add(4);
        indexes.add(7);
        indexes.add(11);
        break;
      case DIM_7TH:
        indexes.add(0);
        indexes.add(3);
        indexes.add(6);
        indexes.add(9);
        break;
      case AUG_7TH:
        indexes.add(0);
        indexes.add(4);
        indexes.add(8);
        indexes.add(10);
        break;
      case HALF_DIM:
        indexes.add(0);
        indexes.add(3);
        indexes.add(6);
        indexes.add(10);
        break;
      case MINOR_MAJOR_7TH:
        indexes.add(0);
        indexes.add(3);
        indexes.add(7);
        indexes.add(11);
        break;
      case SIXTH:
        indexes.add(0);
        indexes.add(4);
        indexes.add(7);
        indexes.add(9);
        break;
      case MINOR_6TH:
        indexes.add(0);
        indexes.add(3);
        indexes.add(7);
        indexes.add(9);
        break;
      case NINTH:
        indexes.add(0);
        indexes.add(4);
        indexes.add(7);
        indexes.add(10);
        // The ninth is placed at 14, an octave above the second, and later the 11th uses 17 and
        // the 13th uses 21 in the same way.
        indexes.add(14);
        break;
      case MINOR_9TH:
        indexes.add(0);
        indexes.add(3);
        indexes.add(7);
        indexes.add(10);
        indexes.add(14);
        break;
      case MAJOR_9TH:
        indexes.add(0);
        indexes.add(4);
        indexes.add(7);
        indexes.add(11);
        indexes.add(14);
        break;
      case SUS2:
        indexes.add(0);
        indexes.add(2);
        indexes.add(7);
        break;
      case SUS4:
        indexes.add(0);
        indexes.add(5);
        indexes.add(7);
        break;
      case ELEVENTH:
        indexes.add(0);
        indexes.add(4);
        indexes.add(7);
        indexes.add(10);
        indexes.add(17);
        break;
      case MINOR_11TH:
        indexes.add(0);
        indexes.add(3);
        indexes.add(7);
        indexes.add(10);
        indexes.add(17);
        break;
      case MAJOR_11TH:
        indexes.add(0);
        indexes.add(4);
        indexes.add(7);
        indexes.add(11);
        indexes.add(17);
        break;
      case THIRTEENTH:
        indexes.add(0);
        indexes.add(4);
        indexes.add(7);
        indexes.add(10);
        indexes.add(21);
        break;
      case MINOR_13:
        indexes.add(0);
        indexes.add(3);
        indexes.add(7);
        indexes.add(10);
        indexes.add(21);
        break;
      case MAJOR_13TH:
        indexes.add(0);
        indexes.add(4);
        indexes.add(7);
        indexes.add(11);
        indexes.add(21);
        break;
    }
    return indexes;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Chord) {
      Chord other = (Chord) o;
      // Names compare null-aware, and accidentals and type compare by identity, which is exact for
      // enums.
      return (rootName == null ? other.rootName == null : rootName.equals(other.rootName))
          && rootAccidental == other.rootAccidental
          && ((bassName == null && other.bassName == null)
              || (bassName != null && bassName.equals(other.bassName)))
          && bassAccidental == other.bassAccidental
          && type == other.type;
    }
    return false;
  }

  public ChordType getType() {
    return type;
  }

  public void setType(ChordType type) {
    this.type = type;
  }

  public String getRootName() {
    return rootName;
  }

  public void setRootName(String rootName) {
    this.rootName = rootName;
  }

  public Accidental getRootAccidental() {
    return rootAccidental;
  }

  public void setRootAccidental(Accidental rootAccidental) {
    this.rootAccidental = rootAccidental;
  }

  public String getBassName() {
    return bassName;
  }

  public void setBassName(String bassName) {
    this.bassName = bassName;
  }

  public Accidental getBassAccidental() {
    return bassAccidental;
  }

  public void setBassAccidental(Accidental bassAccidental) {
    this.bassAccidental = bassAccidental;
  }
}
