/*
 * Holds one staff's bars and its playback and notation settings, and answers queries that walk
 * bars into chords and notes. Layer 1 reads each bar's notes, and any other layer reads auxNotes.
 * Volume and the effects list double as the Container count and list. buildPlayback respells a bar
 * range against target keys during a temporary applyBarAccidentals pass, writes the backed-up
 * accidentals back, and returns the changes as edit steps.
 */
package app.model;

import music.Localization;
import app.editing.MeasureRelayoutEdit;
import app.editing.StaffRangeEdit;
import app.misc.MiscUtils;
import app.ui3.AppSettings;
import chords.ChordEntry;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import score.edit.NoteSpellingEdit;
import app.util.ListUtils;

/**
 * Several setters clamp their inputs, but the public fields can be assigned any value directly.
 */
public final class Staff implements Serializable, Container {
  /**
   * Bars in staff order; these indexes are the ones used by collectNotes, barIndexOf and
   * buildPlayback.
   */
  public List<Measure> bars;
  public Instrument instrument;
  public String name;
  public int transposition;
  public int octave;
  public String label;
  public String marking;
  public int index;
  public boolean tied;
  public boolean stemsUp;
  public int velocity = 100;
  /**
   * setPan writes through setDetune, so pan and detune are one value clamped to -100..100.
   */
  public int detune = 0;
  public List effects = new ArrayList();
  /**
   * Also serves as the Container count through getCount and setCount.
   */
  public int volume = 100;
  public List lyricLines = new ArrayList();
  public boolean visible = true;
  public int semitones;
  public int stringCount;
  public Mood clef;
  public int repeatCount;
  public int octaveShift = 0;
  public int expression = 100;
  public KeySignature keySignature;
  public boolean selected;
  public boolean accented;
  public int sound;
  public int layerSound;
  public int layerVolume = 100;
  public int capo;
  public String tuning;

  public Staff() {
    boolean noticeShown = AppSettings.fretboardModeNoticeShown;
    this.repeatCount = 1;
    this.clef = Mood.G;
    this.instrument = Instrument.UNDEFINED_INSTRUMENT;
    this.keySignature = KeySignature.NO_ACCIDENTALS;
    this.accented = false;
    this.stemsUp = true;
    this.bars = new ArrayList();
  }

  /**
   * The bar list is new and filled with Measure copies, so adding or removing bars on the copy
   * leaves the source list alone. Effects and lyric lines go through their own copy helpers.
   */
  public Staff(Staff other) {
    boolean noticeShown = AppSettings.fretboardModeNoticeShown;
    this.repeatCount = 1;
    this.accented = other.accented;
    this.tied = other.tied;
    this.velocity = other.velocity;
    this.detune = other.detune;
    this.effects = EffectInsert.copyList(other.effects);
    this.volume = other.volume;
    this.lyricLines = AutomationLane.copyAll(other.lyricLines);
    this.visible = other.visible;
    this.stemsUp = other.stemsUp;
    this.octaveShift = other.octaveShift;
    this.transposition = other.transposition;
    this.octave = other.octave;
    this.expression = other.expression;
    this.semitones = other.semitones;
    this.stringCount = other.stringCount;
    this.selected = other.selected;
    this.name = other.name;
    this.repeatCount = other.repeatCount;
    this.clef = other.clef;
    this.instrument = other.instrument;
    this.label = other.label;
    this.marking = other.marking;
    this.keySignature = other.keySignature;
    this.index = other.index;
    this.bars = new ArrayList();
    {
      Iterator c = other.bars.iterator();
      while (c.hasNext()) {
        Measure m = (Measure) c.next();
        Measure cm = new Measure(m);
        this.bars.add(cm);
      }
    }
  }

  /**
   * Collects the chord's notes, then the notes of each grace chord. It recurses, so grace chords
   * nested inside grace chords are included; a null grace list adds nothing.
   */
  public static ArrayList flatten(Chord chord) {
    ArrayList r = new ArrayList();
    r.addAll(chord.notes);
    List gn = chord.graceNotes;
    boolean ha = gn != null;
    if (ha) {
      Iterator e = gn.iterator();
      while (e.hasNext()) {
        Chord gc = (Chord) e.next();
        r.addAll(Staff.flatten(gc));
      }
    }
    return r;
  }

  /**
   * Clamps to 0..12: 15 stores 12 and -3 stores 0.
   */
  public final void setSemitones(int transposition) {
    this.semitones = Math.max(0, Math.min(12, transposition));
  }

  /**
   * Counts outside 1..5 store 0, so 6 becomes 0 rather than 5.
   */
  public final void setStringCount(int stringCount) {
    this.stringCount = stringCount < 1 || stringCount > 5 ? 0 : stringCount;
  }

  public final void setInstrument(Instrument instrument) {
    this.instrument = instrument;
  }

  public final void setDetune(int detune) {
    this.detune = Math.max(-100, Math.min(100, detune));
  }

  /**
   * Only 0 is replaced by 1; negative counts are stored as given.
   */
  public final void setRepeatCount(int repeatCount) {
    this.repeatCount = repeatCount == 0 ? 1 : ( repeatCount );
  }

  public final void setName(String name) {
    // The trimmed name is kept only when InstrumentTables.findTuningIndex returns above 0 for the
    // current instrument. Null, blank or unmatched names store null. The check reads
    // this.instrument, so set the instrument first.
    this.name = name == null || name.trim().isEmpty() || InstrumentTables.findTuningIndex(this.instrument, name.trim()) <= 0 ? null: name.trim();
  }

  public final void setVelocity(int velo) {
    this.velocity = Math.max(0, Math.min(100, velo));
  }

  /**
   * Splits the bars into runs of consecutive bars with the same accidentals object, compared by
   * reference. Each run's two layers are then resolved with the key degrees and accidental type of
   * the run's first bar. Keys A, A, B, A give three runs: [A, A], [B], [A].
   */
  public final void applyAccidentals() {
    ArrayList groups = new ArrayList();
    List group = null;
    Measure lastBar = null;
    {
      Iterator c = this.bars.iterator();
      while (c.hasNext()) {
        Measure bar = (Measure) c.next();
        if (lastBar == null || bar.getAccidentals() != lastBar.getAccidentals()) {
          group = new ArrayList();
          groups.add(group);
        }
        group.add(bar);
        lastBar = bar;
      }
    }
    {
      Iterator c = groups.iterator();
      while (c.hasNext()) {
        List g = (List) c.next();
        Measure representative = (Measure) g.get(0);
        ArrayList scalePitches = Localization.getKeyDegrees(representative.getAccidentals());
        Accidental sharpOrFlat = Localization.getKeyAccidentalType(representative.getAccidentals());
        {
          Iterator c2 = g.iterator();
          while (c2.hasNext()) {
            Measure bar = (Measure) c2.next();
            MiscUtils.resolveAccidentals(sharpOrFlat, scalePitches, bar.notes);
            MiscUtils.resolveAccidentals(sharpOrFlat, scalePitches, bar.auxNotes);
          }
        }
      }
    }
  }

  /**
   * Container view: the count maps to volume and the list maps to effects.
   */
  @Override
  public final int getCount() {
    return this.volume;
  }

  @Override
  public final List getList() {
    return this.effects;
  }

  @Override
  public final void setCount(int count) {
    this.volume = Math.max(0, Math.min(100, count));
  }

  @Override
  public final void setList(ArrayList list) {
    // Keeps a reference to the caller's list, so later changes to that list show in effects.
    this.effects = list;
  }

  public final void setPan(int value) {
    setDetune(value);
  }

  public final void setCapo(int value) {
    this.capo = value;
  }

  public final void setTuning(String value) {
    this.tuning = value;
  }

  /**
   * True once any effect exists or volume differs from its default of 100.
   */
  @Override
  public final boolean isFull() {
    return !this.effects.isEmpty() || this.volume != 100;
  }

  /**
   * Searches only the layer-1 chords of all bars. A chord that is absent, in layer 2 or only a
   * grace chord gives the immutable empty list. Otherwise the result is a subList view of a fresh
   * list, starting just after c.
   */
  public final List notesAfter(Chord c) {
    ArrayList all = this.allNotes();
    int idx = all.indexOf(c);
    if (idx == -1) {
      return Collections.EMPTY_LIST;
    }
    return all.subList(idx + 1, all.size());
  }

  /**
   * c.layer picks the list: 1 reads notes and any other value reads auxNotes. Returns the chords
   * before c in that list across all bars.
   */
  public final List notesBefore(Chord c) {
    if (c.layer == 1) {
      ArrayList l = this.notesInRange(0, 1);
      int idx = l.indexOf(c);
      if (idx == -1) {
        return Collections.EMPTY_LIST;
      }
      return l.subList(0, idx);
    }
    ArrayList l = this.notesInRange(0, 2);
    int idx = l.indexOf(c);
    if (idx == -1) {
      return Collections.EMPTY_LIST;
    }
    return l.subList(0, idx);
  }

  /**
   * With no bars, end is -1 and the result is empty.
   */
  public final ArrayList allNotes() {
    return this.collectNotes(0, this.bars.size() - 1, 1);
  }

  public final ArrayList notesInRange(int fromBar, int layer) {
    return this.collectNotes(fromBar, this.bars.size() - 1, layer);
  }

  /**
   * toBar is clamped to the last bar but fromBar is not, so a negative fromBar throws. Layer 1
   * selects notes and every other value selects auxNotes.
   */
  public final ArrayList collectNotes(int fromBar, int toBar, int layer) {
    ArrayList result = new ArrayList();
    int end = Math.min(toBar, this.bars.size() - 1);
    for (int i = fromBar; i <= end; i++) {
      Measure bar = this.bars.get(i);
      result.addAll(layer == 1 ? bar.notes : bar.auxNotes);
    }
    return result;
  }

  /**
   * Same lookup as notesAfter, but the view includes c itself.
   */
  public final List notesFrom(Chord c) {
    ArrayList all = this.allNotes();
    int idx = all.indexOf(c);
    if (idx == -1) {
      return Collections.EMPTY_LIST;
    }
    return all.subList(idx, all.size());
  }

  public final Instrument getInstrument() {
    return this.instrument;
  }

  /**
   * Scans from the last bar backward and returns the highest index whose bar reports hasTuplet(),
   * or -1 when none does.
   */
  public final int lastFilledBarIndex() {
    for (int i = this.bars.size() - 1; i >= 0; i--) {
      if (this.bars.get(i).hasTuplet()) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Checks direct membership in either layer first, then grace chords attached to chords of each
   * layer, one level deep. The first matching bar in staff order wins; null if none matches.
   */
  public final Measure barContaining(Chord c) {
    {
      Iterator c2 = this.bars.iterator();
      while (c2.hasNext()) {
        Measure bar = (Measure) c2.next();
        if (bar.notes.contains(c) || bar.auxNotes.contains(c)) {
          return bar;
        }
        {
          Iterator c3 = bar.notes.iterator();
          while (c3.hasNext()) {
            Chord ch = (Chord) c3.next();
            List gn = ch.graceNotes;
            if (gn != null && gn.contains(c)) {
              return bar;
            }
          }
        }
        {
          Iterator c3 = bar.auxNotes.iterator();
          while (c3.hasNext()) {
            Chord ch = (Chord) c3.next();
            List gn = ch.graceNotes;
            if (gn != null && gn.contains(c)) {
              return bar;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Same search as barContaining, but returns the bar index, or -1.
   */
  public final int barIndexOf(Chord c) {
    for (int i = 0; i < this.bars.size(); i++) {
      Measure bar = this.bars.get(i);
      if (bar.notes.contains(c) || bar.auxNotes.contains(c)) {
        return i;
      }
      {
        Iterator c2 = bar.notes.iterator();
        while (c2.hasNext()) {
          Chord ch = (Chord) c2.next();
          List gn = ch.graceNotes;
          if (gn != null && gn.contains(c)) {
            return i;
          }
        }
      }
      {
        Iterator c2 = bar.auxNotes.iterator();
        while (c2.hasNext()) {
          Chord ch = (Chord) c2.next();
          List gn = ch.graceNotes;
          if (gn != null && gn.contains(c)) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  public final List getBars() {
    return this.bars;
  }

  /**
   * Only layer-1 chords are inspected; chords with null lyrics count as zero, and an empty staff
   * yields 0.
   */
  public final int maxLyricCount() {
    int max = 0;
    {
      Iterator c = this.bars.iterator();
      while (c.hasNext()) {
        Measure bar = (Measure) c.next();
        {
          Iterator c2 = bar.notes.iterator();
          while (c2.hasNext()) {
            Chord chord = (Chord) c2.next();
            if (chord.lyrics != null && chord.lyrics.size() > max) {
              max = chord.lyrics.size();
            }
          }
        }
      }
    }
    return max;
  }

  public final int getDetune() {
    return this.detune;
  }

  public final int getKeyIndex() {
    Instrument inst = this.instrument;
    return InstrumentTables.resolveProgram(this.transposition, inst);
  }

  public final int getTransposition() {
    return this.transposition;
  }

  public final int getRepeatCount() {
    return this.repeatCount == 0 ? 1 : ( this.repeatCount );
  }

  /**
   * Returns a MeasureRelayoutEdit whose steps come in this order: a NoteSpellingEdit per note, a
   * ChordEntry per layer-1 chord symbol when transposeChords is set, then one StaffRangeEdit for
   * the key change. extras holds allNotesTransposed. The new spellings live in the steps rather
   * than on the staff's notes.
   */
  public final MeasureRelayoutEdit buildPlayback(int fromBar, int toBar, KeySignature origStyle, KeySignature newStyle, int transposition, boolean transposeChords) {
    MeasureRelayoutEdit edit = new MeasureRelayoutEdit();
    edit.staff = this;
    edit.steps = new ArrayList();
    boolean allTransposed = true;
    ArrayList origList = new ArrayList();
    ArrayList transList = new ArrayList();
    int end = Math.min(toBar, this.bars.size() - 1);
    for (int i = fromBar; i <= end; i++) {
      Measure bar = this.bars.get(i);
      // origList holds each distinct bar key of the range in first-seen order, and transList holds
      // the target key at the same index. The key identical to origStyle maps to newStyle; the
      // others map to chooseKeySpelling for the transposition. Keys C, G, C with origStyle C give
      // [C, G] and [newStyle, spelling chosen for G].
      if (!origList.contains(bar.getAccidentals())) {
        origList.add(bar.getAccidentals());
        if (bar.getAccidentals() == origStyle) {
          transList.add(newStyle);
        } else {
          transList.add(Localization.chooseKeySpelling(transposition, bar.getAccidentals()));
        }
      }
    }
    int[] cp = Localization.KEY_CIRCLE_PITCHES;
    // Maps each note, including nested grace notes, to its bar's key, so the respelling loop can
    // find that key's index in origList.
    HashMap barKeys = new HashMap();
    {
      int i = fromBar;
      while (i <= end) {
        Measure bar = this.bars.get(i);
        {
          Iterator c = bar.notes.iterator();
          while (c.hasNext()) {
            Chord chord = (Chord) c.next();
            ArrayList ln = Staff.flatten(chord);
            {
              Iterator c2 = ln.iterator();
              while (c2.hasNext()) {
                Note n = (Note) c2.next();
                barKeys.put(n, bar.getAccidentals());
              }
            }
          }
        }
        {
          Iterator c = bar.auxNotes.iterator();
          while (c.hasNext()) {
            Chord chord = (Chord) c.next();
            ArrayList ln = Staff.flatten(chord);
            {
              Iterator c2 = ln.iterator();
              while (c2.hasNext()) {
                Note n = (Note) c2.next();
                barKeys.put(n, bar.getAccidentals());
              }
            }
          }
        }
        i++;
      }
    }
    // Layer-1 chords come first, then layer-2; grace notes are added only one level deep here.
    ArrayList notes = this.collectNotes(fromBar, end, 1);
    notes.addAll(this.collectNotes(fromBar, end, 2));
    ArrayList flatNotes = new ArrayList();
    {
      Iterator c = notes.iterator();
      while (c.hasNext()) {
        Chord c2 = (Chord) c.next();
        flatNotes.addAll(c2.notes);
        List gn = c2.graceNotes;
        if (gn != null && gn.size() > 0) {
          Iterator c3 = c2.graceNotes.iterator();
          while (c3.hasNext()) {
            Chord gc = (Chord) c3.next();
            flatNotes.addAll(gc.notes);
          }
        }
      }
    }
    // Snapshot of each note's accidental, at the same index as flatNotes, taken before any
    // resolving.
    Accidental[] origAccs = new Accidental[flatNotes.size()];
    for (int i = 0; i < flatNotes.size(); i++) {
      origAccs[i] = ((Note) flatNotes.get(i)).accidental;
    }
    // Accidentals of every bar in the staff, not just the range, are backed up first.
    // applyBarAccidentals then rewrites them so respelling works on resolved values, and the later
    // applyAccidentals call writes the backup back.
    ArrayList playElements = MiscUtils.collectAllElements(this.bars);
    ArrayList backupList = MiscUtils.extractAccidentals(playElements);
    this.applyBarAccidentals();
    {
      int i = 0;
      while (i < flatNotes.size()) {
        Note note = (Note) flatNotes.get(i);
        // Notes with pitch 50 get no step. Every other note is respelled in the target key found
        // for its bar's key in origList. A null result records the note unchanged and clears
        // allTransposed.
        if (note.pitch != 50) {
          int ki = origList.indexOf(barKeys.get(note));
          if (ki == -1) {
            System.out.println();
          }
          KeySignature targetStyle = (KeySignature) transList.get(ki);
          ArrayList scalePitches = Localization.getKeyScalePitches(targetStyle);
          ArrayList scaleTypes = Localization.getKeyDegrees(targetStyle);
          Accidental sharpOrFlat = Localization.getKeyAccidentalType(targetStyle);
          Note respelled = Localization.respellPitch(note, scalePitches, scaleTypes, sharpOrFlat, transposition);
          if (respelled != null) {
            // Each step pairs the snapshot accidental with the new pitch and accidental, holding
            // both the before and after state.
            edit.steps.add(new NoteSpellingEdit(note, origAccs[i], respelled.pitch, respelled.accidental));
          } else {
            edit.steps.add(new NoteSpellingEdit(note, origAccs[i], note.pitch, note.accidental));
            allTransposed = false;
          }
        }
        i++;
      }
    }
    MiscUtils.applyAccidentals(playElements, backupList);
    if (transposeChords) {
      // Negative transpositions are raised by 12: -3 becomes 9.
      int chordTranspose = transposition;
      if (chordTranspose < 0) {
        chordTranspose += 12;
      }
      // Chord-to-key map for the range; only layer-1 chords are looked up in it below.
      HashMap chordKeys = new HashMap();
      int i = fromBar;
      while (i <= end) {
        Measure bar = this.bars.get(i);
        {
          Iterator c = bar.notes.iterator();
          while (c.hasNext()) {
            Chord chord = (Chord) c.next();
            chordKeys.put(chord, bar.getAccidentals());
          }
        }
        {
          Iterator c = bar.auxNotes.iterator();
          while (c.hasNext()) {
            Chord chord = (Chord) c.next();
            chordKeys.put(chord, bar.getAccidentals());
          }
        }
        i++;
      }
      ArrayList chords = this.collectNotes(fromBar, end, 1);
      {
        Iterator c = chords.iterator();
        while (c.hasNext()) {
          Chord chord = (Chord) c.next();
          ChordSymbol cs = chord.extras;
          if (cs != null) {
            int rootStep = cs.rootStepIndex();
            Accidental rootAccidental = cs.rootAccidental;
            KeySignature keyStyle = (KeySignature) transList.get(origList.indexOf(chordKeys.get(chord)));
            ArrayList scalePitches = Localization.getKeyScalePitches(keyStyle);
            ArrayList scaleTypes = Localization.getKeyDegrees(keyStyle);
            Accidental sharpOrFlat = Localization.getKeyAccidentalType(keyStyle);
            // The root pitch is the KEY_CIRCLE_PITCHES entry for the root step, moved by 1 per
            // sharp or flat and by 2 per double, then shifted by chordTranspose. A sharp root with
            // transposition -3 ends at that entry plus 10.
            int rootPitch = cp[rootStep];
            if (rootAccidental == Accidental.SHARP) {
              rootPitch++;
            } else if (rootAccidental == Accidental.FLAT) {
              rootPitch--;
            } else if (rootAccidental == Accidental.DOUBLE_SHARP) {
              rootPitch += 2;
            } else if (rootAccidental == Accidental.DOUBLE_FLAT) {
              rootPitch -= 2;
            }
            rootPitch += chordTranspose;
            Note rn = Localization.spellPitchNote(rootPitch, scalePitches, scaleTypes, sharpOrFlat, false);
            String rootLetter = ChordSymbol.STEP_NAMES[rn.pitch % 7];
            String bassLetter = cs.bassStep;
            Accidental bassAccidental = cs.bassAccidental;
            // Without a bass step, the original bass letter and accidental pass through unchanged.
            if (cs.bassStep != null && cs.bassStep != null) {
              int bassStep = cs.bassStepIndex();
              Accidental bassAccidental2 = cs.bassAccidental;
              int bassPitch = cp[bassStep];
              if (bassAccidental2 == Accidental.SHARP) {
                bassPitch++;
              } else if (bassAccidental2 == Accidental.FLAT) {
                bassPitch--;
              } else if (bassAccidental2 == Accidental.DOUBLE_SHARP) {
                bassPitch += 2;
              } else if (bassAccidental2 == Accidental.DOUBLE_FLAT) {
                bassPitch -= 2;
              }
              bassPitch += chordTranspose;
              Note bn = Localization.spellPitchNote(bassPitch, scalePitches, scaleTypes, sharpOrFlat, false);
              bassLetter = ChordSymbol.STEP_NAMES[bn.pitch % 7];
              bassAccidental = bn.accidental;
            }
            edit.steps.add(new ChordEntry(cs, rootLetter, rn.accidental, bassLetter, bassAccidental));
          }
        }
      }
    }
    // The key change step goes last. It records the range, the parallel old and new key lists, and
    // the staff's default key before and after.
    StaffRangeEdit keyEdit = new StaffRangeEdit();
    keyEdit.staff = this;
    keyEdit.fromIndex = fromBar;
    keyEdit.toIndex = end;
    keyEdit.oldStyles = new ArrayList();
    keyEdit.oldStyles.addAll(origList);
    keyEdit.newStyles = new ArrayList();
    keyEdit.newStyles.addAll(transList);
    keyEdit.oldDefaultStyle = this.keySignature;
    keyEdit.newDefaultStyle = newStyle;
    edit.steps.add(keyEdit);
    HashMap meta = new HashMap();
    meta.put("allNotesTransposed", allTransposed);
    edit.extras = meta;
    return edit;
  }

  public final boolean isAccented() {
    return this.accented;
  }

  /**
   * Drum staves are left untouched. Other staves are grouped into runs as in applyAccidentals, but
   * both layers go through resolveAccidentalsPass2.
   */
  public final void applyBarAccidentals() {
    if (this.instrument == Instrument.DRUM) {
      return;
    }
    ArrayList groups = new ArrayList();
    List group = null;
    Measure lastBar = null;
    {
      Iterator c = this.bars.iterator();
      while (c.hasNext()) {
        Measure bar = (Measure) c.next();
        if (lastBar == null || bar.getAccidentals() != lastBar.getAccidentals()) {
          group = new ArrayList();
          groups.add(group);
        }
        group.add(bar);
        lastBar = bar;
      }
    }
    {
      Iterator c = groups.iterator();
      while (c.hasNext()) {
        List g = (List) c.next();
        Measure representative = (Measure) g.get(0);
        ArrayList scalePitches = Localization.getKeyDegrees(representative.getAccidentals());
        Accidental sharpOrFlat = Localization.getKeyAccidentalType(representative.getAccidentals());
        {
          Iterator c2 = g.iterator();
          while (c2.hasNext()) {
            Measure bar = (Measure) c2.next();
            MiscUtils.resolveAccidentalsPass2(sharpOrFlat, scalePitches, bar.notes);
            MiscUtils.resolveAccidentalsPass2(sharpOrFlat, scalePitches, bar.auxNotes);
          }
        }
      }
    }
  }

  /**
   * Labels a playable bar of NEUTRAL staff type with its position in the run of playable bars
   * ending at it. Bars not in the list, index 0, unplayable bars and other staff types give null.
   */
  public final String getTupletLabel(Measure bar) {
    int idx = bars.indexOf(bar);
    if (idx <= 0 ||
        !bar.playable || bar.staffType != Mood.NEUTRAL) {
      return null;
    }
    int groupStart = idx;
    // Walks back while the previous bar is playable. Only playable bars are counted: with bar 0
    // unplayable and bars 1..4 playable, idx 4 gives length 4.
    while (groupStart > 0 && bars.get(groupStart - 1).playable) {
      groupStart--;
    }
    int groupLength = idx - groupStart + 1;
    // True when this is the last bar or the next bar is unplayable.
    boolean groupEnd = !(idx + 1 < bars.size()
        && bars.get(idx + 1).playable);
    // A run starting at bar 1 and ending at bar 10 labels idx 4 (length 4), idx 8 and idx 10
    // (final, length 10); idx 5..7 and 9 give null.
    if (groupLength % 4 == 0 || (groupEnd && groupLength > 4)) {
      return ListUtils.surround(groupLength, "(", ")");
    }
    return null;
  }
}
