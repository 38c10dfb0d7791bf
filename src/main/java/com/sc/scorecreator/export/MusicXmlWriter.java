/*
 * Turns a Song into a MusicXML 1.1 partwise document held as one string. The constructor copies
 * the song, lowers tenor note indexes, then derives a processed song. write() emits the header,
 * identification, credits and part-list, then one part per non-accompany track, folding a directly
 * following accompany track into a second staff of the same part. For each part a pre-pass
 * (getTrackProcessInfo or its drum variant) collects start and stop markers for ties, slurs,
 * tuplets, octave signs and glissandos, and the per-measure writers look each note up in those
 * lists while emitting attributes, barlines, directions and notes, which getData then returns.
 */
package com.sc.scorecreator.export;

import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.Articulation;
import com.sc.scorecreator.model.music.BarLine;
import com.sc.scorecreator.model.music.Chord;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.DotType;
import com.sc.scorecreator.model.music.Drumset;
import com.sc.scorecreator.model.music.Dynamics;
import com.sc.scorecreator.model.music.Ending;
import com.sc.scorecreator.model.music.GraceNoteType;
import com.sc.scorecreator.model.music.GradualChange;
import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MusicInstruments;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.OctaveSign;
import com.sc.scorecreator.model.music.Ornament;
import com.sc.scorecreator.model.music.RepeatDirection;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.SlurType;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.model.music.TupletType;
import com.sc.scorecreator.render.helper.TextUtils;
import com.sc.scorecreator.render.model.BeamingGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the whole document into the data field in one call to write(), and close() has nothing to
 * release. Durations are written on a scale of 480 divisions per quarter note, and the values from
 * getNumOf1920ths are copied straight into duration elements on that scale, so 480 is a quarter,
 * 240 an eighth and 1920 a whole note.
 */
public class MusicXmlWriter implements ISongWriter {

  /**
   * Works only on the copy made by new Song(song) and never reads the argument again. For TENOR
   * tracks every note index in both layers, grace notes included, is lowered by 7 before the
   * processed song is derived. For example, an index of 10 becomes 3, and any index below 7 is
   * clamped to 0. This pairs with the clef-octave-change of -1 written for TENOR in
   * getXmlForMeasureAttributes.
   */
  public MusicXmlWriter(Song song) {
    this.song = new Song(song);
    for (NoteTrack track : this.song.getTracks()) {
      if (track.getInstrument() == Instrument.TENOR)   {
        for (Measure measure : track.getMeasures()) {
          for (NoteStop noteStop : measure.getNoteStops()) {
            if (noteStop.getGracedNotes() != null) {
              for (NoteStop graceNoteStop : noteStop.getGracedNotes()) {
                for (SingleNote note : graceNoteStop.getNotes()) {
                  // Grace notes are shifted even when their main note stop is a rest, unlike the
                  // main notes below. The ternary does the same subtract-or-clamp as the if/else
                  // further down, so 8 becomes 1 and 6 becomes 0.
                  note.setIndex((byte) ((note.getIndex() >= 7) ? note.getIndex() - 7 : 0));
                }
              }
            }
            // Rest stops are left as they are, so their note indexes are neither shifted nor
            // clamped.
            if (!noteStop.isRestStop()) {
              for (SingleNote note : noteStop.getNotes()) {
                if (note.getIndex() >= 7) {
                  note.setIndex((byte) (note.getIndex() - 7));
                } else {
                  note.setIndex((byte) 0);
                }
              }
            }
          }
          // The second layer, read through getNoteStops2, gets exactly the same treatment, so a
          // tenor track written in two voices has both voices lowered by the same 7.
          for (NoteStop noteStop : measure.getNoteStops2()) {
            if (noteStop.getGracedNotes() != null) {
              for (NoteStop graceNoteStop : noteStop.getGracedNotes()) {
                for (SingleNote note : graceNoteStop.getNotes()) {
                  note.setIndex((byte) ((note.getIndex() >= 7) ? note.getIndex() - 7 : 0));
                }
              }
            }
            if (!noteStop.isRestStop()) {
              for (SingleNote note : noteStop.getNotes()) {
                if (note.getIndex() >= 7) {
                  note.setIndex((byte) (note.getIndex() - 7));
                } else {
                  note.setIndex((byte) 0);
                }
              }
            }
          }
        }
      }
    }
    // Derived only after the tenor shift, so processedSong carries the shifted indexes too. The
    // part writers fetch song and processedSong tracks with the same track index, so the processed
    // song must keep the same track count and order.
    processedSong = this.song.getProcessedSong();
  }

  /**
   * Rebuilds the whole document from the start on each call and overwrites data rather than
   * appending to it. Sections are appended in a fixed order: declaration and DOCTYPE,
   * movement-title, identification, credits, part-list, then one part element per part.
   */
  @Override
  public void write() {
    // The declaration and DOCTYPE point at the MusicXML 1.1 partwise DTD, matching the version
    // attribute on score-partwise below.
    String s = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n";
    s = s + "<!DOCTYPE score-partwise PUBLIC \"-//Recordare//DTD MusicXML 1.1 Partwise//EN\" ";
    s = s + "\"http://www.musicxml.org/dtds/partwise.dtd\">\n\n";
    s = s + "<score-partwise version=\"1.1\">\n";
    // The song name is passed through TextUtils.escapeString, as are the composer note, subtitle,
    // comments and lyrics. Instrument names, fingering and pluck text are written as they are.
    s = s + "<movement-title>" + TextUtils.escapeString(song.getName()) + "</movement-title>";

    // Create identification
    s = s + "\n  <identification>";
    // The creator element is left out when the composer note is null or empty.
    if (song.getComposerNote() != null && song.getComposerNote().length() > 0) {
      s = s + "\n    <creator type=\"composer\">" + TextUtils.escapeString(song.getComposerNote()) + "</creator>";
    }
    s = s + "\n    <encoding>";
    s = s + "\n      <software>Score Creator</software>";
    s = s + "\n    </encoding>";
    s = s + "\n  </identification>";

    // Create credits
    s = s + "\n  <credit page=\"1\">";
    s = s + "\n     <credit-type>title</credit-type>";
    // The title credit is always written, on page 1 at default-y 90. The subtitle credit below
    // sits at default-y 10 and appears only for non-empty extra info.
    s = s + "\n     <credit-words default-x=\"0\" default-y=\"90\" font-size=\"11\" justify=\"right\" valign=\"top\">";
    s = s + TextUtils.escapeString(song.getName()) + "</credit-words>";
    s = s + "\n  </credit>";
    if (song.getExtraInfo() != null && song.getExtraInfo().length() > 0) {
      s = s + "\n  <credit page=\"1\">";
      s = s + "\n     <credit-type>subtitle</credit-type>";
      s = s + "\n     <credit-words default-x=\"0\" default-y=\"10\" font-size=\"11\" justify=\"right\" valign=\"top\">";
      s = s + TextUtils.escapeString(song.getExtraInfo()) + "</credit-words>";
      s = s + "\n  </credit>";
    }

    // Write out the part-list
    s = s + "\n  <part-list>";
    // Part numbers count only non-accompany tracks. For tracks [A, B (accompany), C] the ids are
    // P1 for A and P2 for C, while B is written as the second staff of P1. The score loop further
    // down repeats the same skipping so ids in the part-list and in the parts line up.
    int partIndex = 1;
    for (int trackIndex = 0; trackIndex < song.getTracks().size(); trackIndex++) {
      NoteTrack track = song.getTracks().get(trackIndex);
      // An accompany track gets no part entry of its own. It is written only when it directly
      // follows another track, through getXmlForDoubleTrackIndex.
      if (track.isAccompany()) {
        continue;
      }
      // When isShowTrackNames is off, the part name and abbreviation are written as empty
      // elements, but the instrument-name below still carries the instrument name.
      s = s + "\n    <score-part id=\"P" + partIndex + "\">";
      s = s + "\n      <part-name>"
          + (song.isShowTrackNames() ? MusicInstruments.getInstrumentName(track.getInstrument()) : "")
          + "</part-name>";
      s = s + "\n      <part-abbreviation>"
          + (song.isShowTrackNames() ? MusicInstruments.getInstrumentAbbreviatedName(track.getInstrument()) : "")
          + "</part-abbreviation>";

      // Drum parts declare one score-instrument and one midi-instrument per drum note index. Each
      // written drum note can then point at its own sound through the instrument element built in
      // getTextForNoteStopsInMeasureForDrumset.
      if (track.getInstrument() == Instrument.DRUM) {
        for (int i = 0; i < Drumset.DRUM_NOTE_NAMES.length; i++) {
          // Note index 17 is skipped
          if (i == 17) {
            continue;
          }
          // The id suffix is the MIDI index of the drum note, not the loop counter. It is built
          // the same way as the ids the drum note writer makes from note indexes, so both sides
          // agree.
          s = s + "\n      <score-instrument id=\""
              + String.format("P%d-I%d", partIndex, Drumset.getMidiIndexForNoteIndex(i)) + "\">";
          s = s + "\n        <instrument-name>" + Drumset.getDrumsetNoteName(i) + "</instrument-name>";
          s = s + "\n      </score-instrument>";
        }
        // The second pass repeats the same index walk and the same skip, so each midi-instrument
        // refers to a score-instrument id declared just above. All score-instrument entries are
        // written before any midi-instrument entry.
        for (int i = 0; i < Drumset.DRUM_NOTE_NAMES.length; i++) {
          // Note index 17 is skipped
          if (i == 17) {
            continue;
          }
          s = s + "\n      <midi-instrument id=\""
              + String.format("P%d-I%d", partIndex, Drumset.getMidiIndexForNoteIndex(i)) + "\">";
          // Every drum sound uses MIDI channel 10 and program 1. The individual sound is chosen by
          // midi-unpitched instead.
          s = s + "\n        <midi-channel>10</midi-channel>";
          s = s + "\n        <midi-program>1</midi-program>";
          s = s + "\n        <midi-unpitched>"
              + Drumset.getMidiIndexForNoteIndex(i) + "</midi-unpitched>";
          s = s + "\n      </midi-instrument>";
        }
      } else {
        // A pitched part has one instrument whose id repeats the part number, for example P2-I2
        // for the second part.
        s = s + "\n      <score-instrument id=\"" + String.format("P%d-I%d", partIndex, partIndex) + "\">";
        s = s + "\n        <instrument-name>"
            + MusicInstruments.getInstrumentName(track.getInstrument()) + "</instrument-name>";
        s = s + "\n      </score-instrument>";
        s = s + "\n      <midi-instrument id=\"" + String.format("P%d-I%d", partIndex, partIndex) + "\">";
        // The MIDI channel is the part number, so part 1 plays on channel 1, part 2 on channel 2
        // and so on.
        s = s + "\n        <midi-channel>" + partIndex + "</midi-channel>";
        s = s + "\n        <midi-program>"
            + MusicInstruments.getMidiProgramIndex(track.getInstrument()) + "</midi-program>";
        s = s + "\n      </midi-instrument>";
      }
      s = s + "\n    </score-part>";

      partIndex++;
    }
    s = s + "\n  </part-list>";

    // Write out the score
    partIndex = 1;
    // Walks the tracks a second time with the same accompany skipping and the same partIndex
    // counting, so each part id matches its score-part entry above.
    for (int trackIndex = 0; trackIndex < song.getTracks().size(); trackIndex++) {
      NoteTrack track = song.getTracks().get(trackIndex);
      if (track.isAccompany()) {
        continue;
      }
      // Only the track directly after this one is checked. The last track has no successor and is
      // always written as a single staff.
      NoteTrack nextTrack = (trackIndex < song.getTracks().size() - 1) ?
          song.getTracks().get(trackIndex + 1) : null;

      // A following accompany track turns this part into two staves. That accompany track is then
      // passed over by the continue at the top of the next iteration.
      if (nextTrack != null && nextTrack.isAccompany()) {
        // Write two staffs of track
        s = s + getXmlForDoubleTrackIndex(trackIndex, partIndex);
      } else {
        s = s + getXmlForSingleTrackIndex(trackIndex, partIndex);
      }

      partIndex++;
    }
    s = s + "\n</score-partwise>";
    // The finished string replaces any earlier result. A new writer holds null in data until
    // write() runs.
    data = s;
  }

  /**
   * Returns the document built by the most recent write() call, or null if write() has not run.
   */
  public String getData() {
    return data;
  }

  /**
   * Nothing is opened while writing, so there is nothing to close.
   */
  @Override
  public void close() {}

  // -------------------------- PRIVATE ------------------------------------------

  String data;

  /**
   * The copy of the song made in the constructor, with the tenor shift applied. Names, display
   * options, lyric counts and the original note stops used for accidentals are read from here.
   */
  Song song;
  /**
   * The processed form of the copied song, built once in the constructor. The measures and note
   * stops written into the parts come from its tracks, and isFirstMeasureOfTrack compares against
   * its first measures.
   */
  Song processedSong;
  short ticksPerBeat = 60;

  /**
   * Scans one pitched track in two passes, upper layer then lower layer, and records which notes
   * or note stops start or stop a tie, slur, tuplet, octave sign or glissando. Both passes add to
   * the same lists, so one contains check later finds a marker from either layer. The original and
   * processed stop lists are kept too, because the note writers map a processed stop back to its
   * original by position to decide whether to print an accidental.
   */
  private TrackProcessInfo getTrackProcessInfo(NoteTrack originalTrack, NoteTrack processedTrack) {
    // Both lists start at measure 0 and run across every measure. The note writers rely on the nth
    // processed stop matching the nth original stop.
    List<NoteStop> originalNoteStops = originalTrack.getAllNoteStopsFromMeasureIndex(0);
    List<NoteStop> processedNoteStops = processedTrack.getAllNoteStopsFromMeasureIndex(0);
    // Slur and tie lists hold single notes, because these markers attach to one note of a chord.
    // Tuplet, octave and glissando lists hold whole note stops.
    List<SingleNote> startSlurs = new ArrayList<>();
    List<SingleNote> stopSlurs = new ArrayList<>();
    List<SingleNote> startTies = new ArrayList<>();
    List<SingleNote> stopTies = new ArrayList<>();
    List<SingleNote> startSlurTypesUp = new ArrayList<>();
    List<SingleNote> stopSlurTypesUp = new ArrayList<>();
    List<SingleNote> startSlurTypesDown = new ArrayList<>();
    List<SingleNote> stopSlurTypesDown = new ArrayList<>();
    List<NoteStop> startTriplets = new ArrayList<>();
    List<NoteStop> stopTriplets = new ArrayList<>();
    List<NoteStop> startDuplets = new ArrayList<>();
    List<NoteStop> stopDuplets = new ArrayList<>();
    List<NoteStop> startQuadruplets = new ArrayList<>();
    List<NoteStop> stopQuadruplets = new ArrayList<>();
    List<NoteStop> startQuintuplets = new ArrayList<>();
    List<NoteStop> stopQuintuplets = new ArrayList<>();
    List<NoteStop> startSextuplets = new ArrayList<>();
    List<NoteStop> stopSextuplets = new ArrayList<>();
    List<NoteStop> startOctaveSigns8va = new ArrayList<>();
    List<NoteStop> stopOctaveSigns8va = new ArrayList<>();
    List<NoteStop> startOctaveSigns8vb = new ArrayList<>();
    List<NoteStop> stopOctaveSigns8vb = new ArrayList<>();
    List<NoteStop> stopGlissandos = new ArrayList<>();

    int i, j;
    boolean allTied;
    Measure measure;

    // Upper layer
    int tripletStartIndex = -1;
    int dupletStartIndex = -1;
    int quadrupletStartIndex = -1;
    int quintupletStartIndex = -1;
    int sextupletStartIndex = -1;
    // Each StartIndex variable is -1 while no run of that tuplet type is open, and otherwise holds
    // the position of the run's first stop. Adjacent stops of the same tuplet type therefore form
    // one run with a single start and a single stop.
    for (i = 0; i < processedNoteStops.size(); i++) {
      NoteStop noteStop = processedNoteStops.get(i);
      // The measure is looked up only for its clef, which isSlurUp needs to decide the slur
      // direction.
      measure = processedTrack.getMeasureContainingNoteStop(noteStop);

      // Ties and slurs to the previous note stop
      if (i > 0) {
        // A slurred stop is linked to the stop just before it. Notes that isNoteTied reports as
        // tied become tie pairs, and the remaining notes decide whether a slur is needed.
        if (noteStop.isSlurred()) {
          NoteStop prevNoteStop = processedNoteStops.get(i - 1);
          allTied = true;
          for (SingleNote note : noteStop.getNotes()) {
            // The tie starts on the note with the same index in the previous stop, so both ends of
            // a tie always share one pitch index.
            if (note.isNoteTied(prevNoteStop)) {
              startTies.add(prevNoteStop.getNoteHavingIndex(note.getIndex()));
              stopTies.add(note);
            } else {
              allTied = false;
            }
          }
          // A slur is added only when at least one note is not tied; if every note is tied, the
          // ties alone carry the link. For chords the slur joins the highest notes when it goes up
          // and the lowest notes when it goes down.
          if (!allTied) {
            // In two-layer mode the upper layer's slurs always go up without asking isSlurUp. The
            // lower-layer pass below uses the opposite rule.
            if (originalTrack.isTwoLayerMode() ||
                NoteStop.isSlurUp(noteStop, prevNoteStop, measure.getClef())) {
              // Slur goes up
              startSlurs.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getHighestNoteIndex()));
              stopSlurs.add(noteStop.getNoteHavingIndex(noteStop.getHighestNoteIndex()));
            } else {
              // Slur goes down
              startSlurs.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getLowestNoteIndex()));
              stopSlurs.add(noteStop.getNoteHavingIndex(noteStop.getLowestNoteIndex()));
            }
          }
        }

        // A SLUR_END searches backwards for its SLUR_START, and meeting another SLUR_END first
        // means nothing is recorded. For stops [START, x, END, y, END], the first END pairs with
        // index 0, while the second END hits the first END at index 2 and stops.
        if (noteStop.getSlurType() == SlurType.SLUR_END) {
          // Slur end found, break at first slur start or slur end
          for (j = i - 1; j >= 0; j--) {
            NoteStop prevNoteStop = processedNoteStops.get(j);
            if (prevNoteStop.getSlurType() == SlurType.SLUR_END) {
              // Break because last slur is closed
              break;
            } else if (prevNoteStop.getSlurType() == SlurType.SLUR_START) {
              if (originalTrack.isTwoLayerMode() ||
                  NoteStop.isSlurUp(noteStop, prevNoteStop, measure.getClef())) {
                startSlurTypesUp.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getHighestNoteIndex()));
                stopSlurTypesUp.add(noteStop.getNoteHavingIndex(noteStop.getHighestNoteIndex()));
              } else {
                startSlurTypesDown.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getLowestNoteIndex()));
                stopSlurTypesDown.add(noteStop.getNoteHavingIndex(noteStop.getLowestNoteIndex()));
              }
              break;
            }
          }
        }
      }

      // Tuplets for upper layer
      if (noteStop.getTupletType() == TupletType.TRIPLET) {
        // Only the first stop of a run is recorded as its start. Later stops of the same type
        // leave the open run unchanged.
        if (tripletStartIndex == -1) {
          startTriplets.add(noteStop);
          tripletStartIndex = i;
        }
      } else if (i > 0 && tripletStartIndex != -1) {
        // The run closes on the stop before the first stop of another tuplet type, so the stop
        // marker falls on the run's last member.
        stopTriplets.add(processedNoteStops.get(i - 1));
        tripletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.DUPLET) {
        if (dupletStartIndex == -1) {
          startDuplets.add(noteStop);
          dupletStartIndex = i;
        }
      } else if (i > 0 && dupletStartIndex != -1) {
        stopDuplets.add(processedNoteStops.get(i - 1));
        dupletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.QUADRUPLET) {
        if (quadrupletStartIndex == -1) {
          startQuadruplets.add(noteStop);
          quadrupletStartIndex = i;
        }
      } else if (i > 0 && quadrupletStartIndex != -1) {
        stopQuadruplets.add(processedNoteStops.get(i - 1));
        quadrupletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.QUINTUPLET) {
        if (quintupletStartIndex == -1) {
          startQuintuplets.add(noteStop);
          quintupletStartIndex = i;
        }
      } else if (i > 0 && quintupletStartIndex != -1) {
        stopQuintuplets.add(processedNoteStops.get(i - 1));
        quintupletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.SEXTUPLET) {
        if (sextupletStartIndex == -1) {
          startSextuplets.add(noteStop);
          sextupletStartIndex = i;
        }
      } else if (i > 0 && sextupletStartIndex != -1) {
        stopSextuplets.add(processedNoteStops.get(i - 1));
        sextupletStartIndex = -1;
      }

      // Start / stop 8va / 8vb
      if (noteStop.getOctaveSign() == OctaveSign.O8VA) {
        // An 8va range starts at a stop whose predecessor is not 8va, or at the very first stop.
        // It ends at a stop whose successor is not 8va, or at the last stop. A lone 8va stop is
        // both the start and the stop.
        if (i == 0) {
          startOctaveSigns8va.add(noteStop);
        } else {
          NoteStop prevNoteStop = processedNoteStops.get(i - 1);
          if (prevNoteStop.getOctaveSign() != OctaveSign.O8VA) {
            // First noteStop of 8va
            startOctaveSigns8va.add(noteStop);
          }
        }
        if (i == processedNoteStops.size() - 1) {
          stopOctaveSigns8va.add(noteStop);
        } else {
          NoteStop nextNoteStop = processedNoteStops.get(i + 1);
          if (nextNoteStop.getOctaveSign() != OctaveSign.O8VA) {
            // Last noteStop of 8va
            stopOctaveSigns8va.add(noteStop);
          }
        }
      } else if (noteStop.getOctaveSign() == OctaveSign.O8VB) {
        if (i == 0) {
          startOctaveSigns8vb.add(noteStop);
        } else {
          NoteStop prevNoteStop = processedNoteStops.get(i - 1);
          if (prevNoteStop.getOctaveSign() != OctaveSign.O8VB) {
            // First noteStop of 8vb
            startOctaveSigns8vb.add(noteStop);
          }
        }
        if (i == processedNoteStops.size() - 1) {
          stopOctaveSigns8vb.add(noteStop);
        } else {
          NoteStop nextNoteStop = processedNoteStops.get(i + 1);
          if (nextNoteStop.getOctaveSign() != OctaveSign.O8VB) {
            // Last noteStop of 8vb
            stopOctaveSigns8vb.add(noteStop);
          }
        }
      }

      // For glissandos, add end marker for next note
      if (noteStop.getOrnament() == Ornament.GLISSANDO) {
        // The glissando start is written on this stop through getOrnamentTextForNoteStop, and the
        // stop marker goes on the next stop in the layer. A glissando on the layer's last stop
        // gets no stop marker.
        if (i < processedNoteStops.size() - 1) {
          stopGlissandos.add(processedNoteStops.get(i + 1));
        }
      }
    }


    // Lower layer
    List<NoteStop> originalNoteStops2 = originalTrack.getAllNoteStopsFromMeasureIndex(0, 2);
    // The lower layer is read with the layer argument 2, while the upper pass used the
    // one-argument form.
    List<NoteStop> processedNoteStops2 = processedTrack.getAllNoteStopsFromMeasureIndex(0, 2);
    // The tuplet trackers are reset, so a run left open at the end of the upper layer cannot be
    // closed by a lower-layer stop.
    tripletStartIndex = -1;
    dupletStartIndex = -1;
    quadrupletStartIndex = -1;
    quintupletStartIndex = -1;
    sextupletStartIndex = -1;
    for (i = 0; i < processedNoteStops2.size(); i++) {
      NoteStop noteStop = processedNoteStops2.get(i);
      measure = processedTrack.getMeasureContainingNoteStop(noteStop);

      // Ties and slurs to the previous note stop
      if (i > 0) {
        if (noteStop.isSlurred()) {
          NoteStop prevNoteStop = processedNoteStops2.get(i - 1);
          allTied = true;
          for (SingleNote note : noteStop.getNotes()) {
            if (note.isNoteTied(prevNoteStop)) {
              startTies.add(prevNoteStop.getNoteHavingIndex(note.getIndex()));
              stopTies.add(note);
            } else {
              allTied = false;
            }
          }
          if (!allTied) {
            // Lower-layer slurs mirror the upper rule. In two-layer mode they always go down;
            // otherwise isSlurUp decides, with the same choice of highest or lowest notes.
            if (!originalTrack.isTwoLayerMode() &&
                NoteStop.isSlurUp(noteStop, prevNoteStop, measure.getClef())) {
              // Slur goes up
              startSlurs.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getHighestNoteIndex()));
              stopSlurs.add(noteStop.getNoteHavingIndex(noteStop.getHighestNoteIndex()));
            } else {
              // Slur goes down
              startSlurs.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getLowestNoteIndex()));
              stopSlurs.add(noteStop.getNoteHavingIndex(noteStop.getLowestNoteIndex()));
            }
          }
        }
        if (noteStop.getSlurType() == SlurType.SLUR_END) {
          // Slur end found, break at first slur start or slur end
          for (j = i - 1; j >= 0; j--) {
            NoteStop prevNoteStop = processedNoteStops2.get(j);
            if (prevNoteStop.getSlurType() == SlurType.SLUR_END) {
              // Break because last slur is closed
              break;
            } else if (prevNoteStop.getSlurType() == SlurType.SLUR_START) {
              if (!originalTrack.isTwoLayerMode() &&
                  NoteStop.isSlurUp(noteStop, prevNoteStop, measure.getClef())) {
                startSlurTypesUp.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getHighestNoteIndex()));
                stopSlurTypesUp.add(noteStop.getNoteHavingIndex(noteStop.getHighestNoteIndex()));
              } else {
                startSlurTypesDown.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getLowestNoteIndex()));
                stopSlurTypesDown.add(noteStop.getNoteHavingIndex(noteStop.getLowestNoteIndex()));
              }
              break;
            }
          }
        }
      }
      
      // Tuplets for lower layer
      if (noteStop.getTupletType() == TupletType.TRIPLET) {
        if (tripletStartIndex == -1) {
          startTriplets.add(noteStop);
          tripletStartIndex = i;
        }
      } else if (i > 0 && tripletStartIndex != -1) {
        stopTriplets.add(processedNoteStops2.get(i - 1));
        tripletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.DUPLET) {
        if (dupletStartIndex == -1) {
          startDuplets.add(noteStop);
          dupletStartIndex = i;
        }
      } else if (i > 0 && dupletStartIndex != -1) {
        stopDuplets.add(processedNoteStops2.get(i - 1));
        dupletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.QUADRUPLET) {
        if (quadrupletStartIndex == -1) {
          startQuadruplets.add(noteStop);
          quadrupletStartIndex = i;
        }
      } else if (i > 0 && quadrupletStartIndex != -1) {
        stopQuadruplets.add(processedNoteStops2.get(i - 1));
        quadrupletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.QUINTUPLET) {
        if (quintupletStartIndex == -1) {
          startQuintuplets.add(noteStop);
          quintupletStartIndex = i;
        }
      } else if (i > 0 && quintupletStartIndex != -1) {
        stopQuintuplets.add(processedNoteStops2.get(i - 1));
        quintupletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.SEXTUPLET) {
        if (sextupletStartIndex == -1) {
          startSextuplets.add(noteStop);
          sextupletStartIndex = i;
        }
      } else if (i > 0 && sextupletStartIndex != -1) {
        stopSextuplets.add(processedNoteStops2.get(i - 1));
        sextupletStartIndex = -1;
      }

      // Start / stop 8vb
      if (noteStop.getOctaveSign() == OctaveSign.O8VB) {
        // Only 8vb ranges are tracked for the lower layer, using the same first-stop and last-stop
        // rules as above.
        if (i == 0) {
          startOctaveSigns8vb.add(noteStop);
        } else {
          NoteStop prevNoteStop = processedNoteStops2.get(i - 1);
          if (prevNoteStop.getOctaveSign() != OctaveSign.O8VB) {
            // First noteStop of 8vb
            startOctaveSigns8vb.add(noteStop);
          }
        }
        if (i == processedNoteStops2.size() - 1) {
          stopOctaveSigns8vb.add(noteStop);
        } else {
          NoteStop nextNoteStop = processedNoteStops2.get(i + 1);
          if (nextNoteStop.getOctaveSign() != OctaveSign.O8VB) {
            // Last noteStop of 8vb
            stopOctaveSigns8vb.add(noteStop);
          }
        }
      }

      // For glissandos, add end marker for next note
      if (noteStop.getOrnament() == Ornament.GLISSANDO) {
        if (i < processedNoteStops2.size() - 1) {
          stopGlissandos.add(processedNoteStops2.get(i + 1));
        }
      }
    }

    // Packs the collected lists into one TrackProcessInfo. The clef is taken from the original
    // track.
    TrackProcessInfo trackProcessInfo = new TrackProcessInfo();
    trackProcessInfo.track = originalTrack;
    trackProcessInfo.clef = originalTrack.getClef();
    trackProcessInfo.originalNoteStops = originalNoteStops;
    trackProcessInfo.processedNoteStops = processedNoteStops;
    trackProcessInfo.originalNoteStops2 = originalNoteStops2;
    trackProcessInfo.processedNoteStops2 = processedNoteStops2;
    trackProcessInfo.startSlurs = startSlurs;
    trackProcessInfo.stopSlurs = stopSlurs;
    trackProcessInfo.startSlurTypesUp = startSlurTypesUp;
    trackProcessInfo.stopSlurTypesUp = stopSlurTypesUp;
    trackProcessInfo.startSlurTypesDown = startSlurTypesDown;
    trackProcessInfo.stopSlurTypesDown = stopSlurTypesDown;
    trackProcessInfo.startTies = startTies;
    trackProcessInfo.stopTies = stopTies;
    trackProcessInfo.startTriplets = startTriplets;
    trackProcessInfo.stopTriplets = stopTriplets;
    trackProcessInfo.startDuplets = startDuplets;
    trackProcessInfo.stopDuplets = stopDuplets;
    trackProcessInfo.startQuadruplets = startQuadruplets;
    trackProcessInfo.stopQuadruplets = stopQuadruplets;
    trackProcessInfo.startQuintuplets = startQuintuplets;
    trackProcessInfo.stopQuintuplets = stopQuintuplets;
    trackProcessInfo.startSextuplets = startSextuplets;
    trackProcessInfo.stopSextuplets = stopSextuplets;
    trackProcessInfo.startOctaveSigns8va = startOctaveSigns8va;
    trackProcessInfo.stopOctaveSigns8va = stopOctaveSigns8va;
    trackProcessInfo.startOctaveSigns8vb = startOctaveSigns8vb;
    trackProcessInfo.stopOctaveSigns8vb = stopOctaveSigns8vb;
    trackProcessInfo.stopGlissandos = stopGlissandos;

    return trackProcessInfo;
  }

  /**
   * Drum variant of the scan, which reads only the processed track. The list named
   * originalNoteStops holds the stops read with layer argument 1, and processedNoteStops those
   * read with layer argument 2. Slurs are placed by Drumset staff position instead of by pitch,
   * and the lower layer records ties between first notes rather than slurs.
   */
  private TrackProcessInfo getTrackProcessInfoForDrumset(NoteTrack processedTrack) {
    List<NoteStop> originalNoteStops = processedTrack.getAllNoteStopsFromMeasureIndex(0, 1);
    List<NoteStop> processedNoteStops = processedTrack.getAllNoteStopsFromMeasureIndex(0, 2);
    List<SingleNote> startSlurs = new ArrayList<>();
    List<SingleNote> stopSlurs = new ArrayList<>();
    List<SingleNote> startTies = new ArrayList<>();
    List<SingleNote> stopTies = new ArrayList<>();
    List<SingleNote> startSlurTypesUp = new ArrayList<>();
    List<SingleNote> stopSlurTypesUp = new ArrayList<>();
    List<SingleNote> startSlurTypesDown = new ArrayList<>();
    List<SingleNote> stopSlurTypesDown = new ArrayList<>();
    List<NoteStop> startTriplets = new ArrayList<>();
    List<NoteStop> stopTriplets = new ArrayList<>();
    List<NoteStop> startDuplets = new ArrayList<>();
    List<NoteStop> stopDuplets = new ArrayList<>();
    List<NoteStop> startQuadruplets = new ArrayList<>();
    List<NoteStop> stopQuadruplets = new ArrayList<>();
    List<NoteStop> startQuintuplets = new ArrayList<>();
    List<NoteStop> stopQuintuplets = new ArrayList<>();
    List<NoteStop> startSextuplets = new ArrayList<>();
    List<NoteStop> stopSextuplets = new ArrayList<>();

    int i, j;
    boolean allTied;

    // Upper layer
    int tripletStartIndex = -1;
    int dupletStartIndex = -1;
    int quadrupletStartIndex = -1;
    int quintupletStartIndex = -1;
    int sextupletStartIndex = -1;
    // Upper-layer pass over the first list. It uses the same tie, tuplet and SLUR_END rules as the
    // pitched scan, but tracks no octave signs or glissandos.
    for (i = 0; i < originalNoteStops.size(); i++) {
      NoteStop noteStop = originalNoteStops.get(i);

      // Ties and slurs to the previous note stop
      if (i > 0) {
        if (noteStop.isSlurred()) {
          NoteStop prevNoteStop = originalNoteStops.get(i - 1);
          allTied = true;
          for (SingleNote note : noteStop.getNotes()) {
            if (note.isNoteTied(prevNoteStop)) {
              startTies.add(prevNoteStop.getNoteHavingIndex(note.getIndex()));
              stopTies.add(note);
            } else {
              allTied = false;
            }
          }
          if (!allTied) {
            // Upper-layer drum slurs always go up. The highest note is the one with the largest
            // Drumset staff index rather than the largest note index, and among equal staff
            // indexes the earliest note is kept because the comparison is strict.
            SingleNote highestNote1 = null;
            for (SingleNote note : noteStop.getNotes()) {
              if (highestNote1 == null || Drumset.getStaffIndexForNoteIndex(note.getIndex()) > Drumset.getStaffIndexForNoteIndex(highestNote1.getIndex())) {
                highestNote1 = note;
              }
            }
            SingleNote highestNote2 = null;
            for (SingleNote note : prevNoteStop.getNotes()) {
              if (highestNote2 == null || Drumset.getStaffIndexForNoteIndex(note.getIndex()) > Drumset.getStaffIndexForNoteIndex(highestNote2.getIndex())) {
                highestNote2 = note;
              }
            }
            // Slur goes up
            startSlurs.add(highestNote2);
            stopSlurs.add(highestNote1);
          }
        }

        if (noteStop.getSlurType() == SlurType.SLUR_END) {
          // Slur end found, break at first slur start or slur end
          for (j = i - 1; j >= 0; j--) {
            NoteStop prevNoteStop = originalNoteStops.get(j);
            if (prevNoteStop.getSlurType() == SlurType.SLUR_END) {
              // Break because last slur is closed
              break;
            } else if (prevNoteStop.getSlurType() == SlurType.SLUR_START) {
              // Upper layer slurs go up
              startSlurTypesUp.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getHighestNoteIndex()));
              stopSlurTypesUp.add(noteStop.getNoteHavingIndex(noteStop.getHighestNoteIndex()));
              break;
            }
          }
        }
      }

      // Tuplets for upper layer
      if (noteStop.getTupletType() == TupletType.TRIPLET) {
        if (tripletStartIndex == -1) {
          startTriplets.add(noteStop);
          tripletStartIndex = i;
        }
      } else if (i > 0 && tripletStartIndex != -1) {
        stopTriplets.add(originalNoteStops.get(i - 1));
        tripletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.DUPLET) {
        if (dupletStartIndex == -1) {
          startDuplets.add(noteStop);
          dupletStartIndex = i;
        }
      } else if (i > 0 && dupletStartIndex != -1) {
        stopDuplets.add(originalNoteStops.get(i - 1));
        dupletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.QUADRUPLET) {
        if (quadrupletStartIndex == -1) {
          startQuadruplets.add(noteStop);
          quadrupletStartIndex = i;
        }
      } else if (i > 0 && quadrupletStartIndex != -1) {
        stopQuadruplets.add(originalNoteStops.get(i - 1));
        quadrupletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.QUINTUPLET) {
        if (quintupletStartIndex == -1) {
          startQuintuplets.add(noteStop);
          quintupletStartIndex = i;
        }
      } else if (i > 0 && quintupletStartIndex != -1) {
        stopQuintuplets.add(originalNoteStops.get(i - 1));
        quintupletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.SEXTUPLET) {
        if (sextupletStartIndex == -1) {
          startSextuplets.add(noteStop);
          sextupletStartIndex = i;
        }
      } else if (i > 0 && sextupletStartIndex != -1) {
        stopSextuplets.add(originalNoteStops.get(i - 1));
        sextupletStartIndex = -1;
      }
    }

    // Lower layer
    tripletStartIndex = -1;
    dupletStartIndex = -1;
    quadrupletStartIndex = -1;
    quintupletStartIndex = -1;
    sextupletStartIndex = -1;
    // Lower-layer pass. A slurred stop here always produces a tie between the first notes of the
    // two stops, whatever their indexes, and never a plain slur. SLUR_END pairs are recorded as
    // downward slurs.
    for (i = 0; i < processedNoteStops.size(); i++) {
      NoteStop noteStop = processedNoteStops.get(i);

      // Ties and slurs to the previous note stop
      if (i > 0) {
        if (noteStop.isSlurred()) {
          startTies.add(processedNoteStops.get(i - 1).getNotes().get(0));
          stopTies.add(noteStop.getNotes().get(0));
        }
        if (noteStop.getSlurType() == SlurType.SLUR_END) {
          // Slur end found, break at first slur start or slur end
          for (j = i - 1; j >= 0; j--) {
            NoteStop prevNoteStop = processedNoteStops.get(j);
            if (prevNoteStop.getSlurType() == SlurType.SLUR_END) {
              // Break because last slur is closed
              break;
            } else if (prevNoteStop.getSlurType() == SlurType.SLUR_START) {
              // Lower layer slurs go down
              startSlurTypesDown.add(prevNoteStop.getNoteHavingIndex(prevNoteStop.getLowestNoteIndex()));
              stopSlurTypesDown.add(noteStop.getNoteHavingIndex(noteStop.getLowestNoteIndex()));
              break;
            }
          }
        }
      }

      // Tuplets for lower layer
      if (noteStop.getTupletType() == TupletType.TRIPLET) {
        if (tripletStartIndex == -1) {
          startTriplets.add(noteStop);
          tripletStartIndex = i;
        }
      } else if (i > 0 && tripletStartIndex != -1) {
        stopTriplets.add(processedNoteStops.get(i - 1));
        tripletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.DUPLET) {
        if (dupletStartIndex == -1) {
          startDuplets.add(noteStop);
          dupletStartIndex = i;
        }
      } else if (i > 0 && dupletStartIndex != -1) {
        stopDuplets.add(processedNoteStops.get(i - 1));
        dupletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.QUADRUPLET) {
        if (quadrupletStartIndex == -1) {
          startQuadruplets.add(noteStop);
          quadrupletStartIndex = i;
        }
      } else if (i > 0 && quadrupletStartIndex != -1) {
        stopQuadruplets.add(processedNoteStops.get(i - 1));
        quadrupletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.QUINTUPLET) {
        if (quintupletStartIndex == -1) {
          startQuintuplets.add(noteStop);
          quintupletStartIndex = i;
        }
      } else if (i > 0 && quintupletStartIndex != -1) {
        stopQuintuplets.add(processedNoteStops.get(i - 1));
        quintupletStartIndex = -1;
      }
      if (noteStop.getTupletType() == TupletType.SEXTUPLET) {
        if (sextupletStartIndex == -1) {
          startSextuplets.add(noteStop);
          sextupletStartIndex = i;
        }
      } else if (i > 0 && sextupletStartIndex != -1) {
        stopSextuplets.add(processedNoteStops.get(i - 1));
        sextupletStartIndex = -1;
      }
    }

    // The drum note writer reads only the track and the tie, slur and tuplet lists, so the octave
    // sign, glissando and second-layer stop fields are not assigned here.
    TrackProcessInfo trackProcessInfo = new TrackProcessInfo();
    trackProcessInfo.track = processedTrack;
    trackProcessInfo.clef = processedTrack.getClef();
    trackProcessInfo.originalNoteStops = originalNoteStops;
    trackProcessInfo.processedNoteStops = originalNoteStops;
    trackProcessInfo.startSlurs = startSlurs;
    trackProcessInfo.stopSlurs = stopSlurs;
    trackProcessInfo.startSlurTypesUp = startSlurTypesUp;
    trackProcessInfo.stopSlurTypesUp = stopSlurTypesUp;
    trackProcessInfo.startSlurTypesDown = startSlurTypesDown;
    trackProcessInfo.stopSlurTypesDown = stopSlurTypesDown;
    trackProcessInfo.startTies = startTies;
    trackProcessInfo.stopTies = stopTies;
    trackProcessInfo.startTriplets = startTriplets;
    trackProcessInfo.stopTriplets = stopTriplets;
    trackProcessInfo.startDuplets = startDuplets;
    trackProcessInfo.stopDuplets = stopDuplets;
    trackProcessInfo.startQuadruplets = startQuadruplets;
    trackProcessInfo.stopQuadruplets = stopQuadruplets;
    trackProcessInfo.startQuintuplets = startQuintuplets;
    trackProcessInfo.stopQuintuplets = stopQuintuplets;
    trackProcessInfo.startSextuplets = startSextuplets;
    trackProcessInfo.stopSextuplets = stopSextuplets;

    return trackProcessInfo;
  }

  /**
   * Builds the left and right barline elements for the measure at measureIndex, or returns null
   * when it needs neither. The whole measure list is passed so that a repeat end can look back for
   * the ending it closes.
   */
  private String getTextForRepeatSignsAndEnding(List<Measure> measures, int measureIndex) {
    String s = "";
    Measure measure = measures.get(measureIndex);
    if (measure.isRepeatBegin() || measure.getEnding() != Ending.ENDING_NONE) {
      // Any ending other than ENDING_FIRST is numbered 2.
      if (measure.getEnding() != Ending.ENDING_NONE) {
        s = s + "\n      <barline location=\"left\">";
        s = s + "\n        <ending type=\"start\" number=\"" +
            (measure.getEnding() == Ending.ENDING_FIRST ? "1" : "2") + "\"/>";
      } else {
        s = s + "\n      <barline location=\"left\">";
      }
      if (measure.isRepeatBegin()) {
        s = s + "\n        <repeat direction=\"forward\"/>";
      }
      s = s + "\n      </barline>";
    }
    // A repeat end always gets a right barline with a backward repeat. An ending stop or
    // discontinue is written before it when an ending is open.
    if (measure.isRepeatEnd()) {
      s = s + "\n      <barline location=\"right\">";
      boolean stop = false;
      boolean discontinue = false;
      // When this measure has no ending, the search walks back to the nearest ending and stops at
      // the previous repeat end. With measures [ending 1, plain, repeat end], the third measure
      // finds ENDING_FIRST at index 0 and writes an ending stop numbered 1.
      if (measure.getEnding() == Ending.ENDING_NONE) {
        // Look back for an ending since the last repeat end
        for (int i = measureIndex - 1; i >= 0; i--) {
          Measure prevMeasure = measures.get(i);
          if (prevMeasure.isRepeatEnd()) {
            break;
          }
          if (prevMeasure.getEnding() != Ending.ENDING_NONE) {
            stop = (prevMeasure.getEnding() == Ending.ENDING_FIRST);
            discontinue = (prevMeasure.getEnding() == Ending.ENDING_SECOND);
            break;
          }
        }
      } else {
        stop = (measure.getEnding() == Ending.ENDING_FIRST);
        discontinue = (measure.getEnding() == Ending.ENDING_SECOND);
      }
      if (stop) {
        s = s + "\n        <ending type=\"stop\" number=\"1\"/>";
      } else if (discontinue) {
        s = s + "\n        <ending type=\"discontinue\" number=\"2\"/>";
      }
      s = s + "\n        <repeat direction=\"backward\"/>";
      s = s + "\n      </barline>";
    } else {
      // Without a repeat end, a single bar line writes nothing. BARLINE_DOUBLE maps to light-light
      // and every other non-single value to light-heavy.
      if (measure.getBarLine() != BarLine.BARLINE_SINGLE) {
        s = s + "\n      <barline location=\"right\">";
        s = s + ((measure.getBarLine() == BarLine.BARLINE_DOUBLE) ?
            "\n        <bar-style>light-light</bar-style>" :
            "\n        <bar-style>light-heavy</bar-style>");
        s = s + "\n      </barline>";
      }
    }
    // An empty result becomes null so callers can skip it with a null check.
    if (s.length() == 0) {
      s = null;
    }
    return s;
  }

  /**
   * Maps the word-based repeat directions to their printed text. SEGNO, CODA and NONE reach the
   * null return, because getTextForDirection draws SEGNO and CODA as symbols and writes nothing
   * for NONE.
   */
  private String getDirectionWords(RepeatDirection repeatDirection) {
    switch (repeatDirection) {
      case DA_CAPO: return "D.C.";
      case DA_SEGNO: return "D.S.";
      case FINE: return "Fine";
      case TO_CODA: return "To Coda";
      case DC_AL_FINE: return "D.C. al Fine";
      case DS_AL_FINE: return "D.S. al Fine";
      case DC_AL_CODA: return "D.C. al Coda";
      case DS_AL_CODA: return "D.S. al Coda";
    }
    return null;
  }

  /**
   * Returns one direction element holding the repeat mark, the tempo, or both, or null when there
   * is neither. With both, the element carries two direction-type children, the sign or words
   * first and the metronome second.
   */
  private String getTextForDirection(Measure measure, boolean withTempoChanged) {
    String s = "";
    if (measure.getRepeatDirection() != RepeatDirection.NONE || withTempoChanged) {
      if (measure.getRepeatDirection() == RepeatDirection.SEGNO || measure.getRepeatDirection() == RepeatDirection.CODA) {
        s = s + "\n      <direction placement=\"above\">";
        s = s + "\n        <direction-type><" +
            (measure.getRepeatDirection() == RepeatDirection.SEGNO ? "segno" : "coda") +
            "/></direction-type>";
      } else if (measure.getRepeatDirection() != RepeatDirection.NONE) {
        s = s + "\n      <direction placement=\"above\">";
        s = s + "\n        <direction-type><words>" +
            getDirectionWords(measure.getRepeatDirection()) +
            "</words></direction-type>";
      } else {
        s = s + "\n      <direction placement=\"above\">";
      }
      if (withTempoChanged) {
        s = s + "\n        <direction-type>";
        s = s + "\n          <metronome>";
        s = s + "\n            <beat-unit>quarter</beat-unit>";
        // The tempo is written both as a quarter-note metronome mark and as a sound tempo. Both go
        // through an int cast that drops any fraction.
        s = s + "\n            <per-minute>" + (int) measure.getTempo() + "</per-minute>";
        s = s + "\n          </metronome>";
        s = s + "\n        </direction-type>";
        s = s + "\n        <sound tempo=\"" + (int) measure.getTempo() + "\"/>";
      }
      s = s + "\n      </direction>";
    } else {
      s = null;
    }
    return s;
  }

  /**
   * Returns a wedge direction, or null for GRADUAL_CHANGE_NONE. CRESCENDO_START and
   * DIMINUENDO_START open a wedge and every other value closes one. The wedge number is the staff
   * index, so wedges on staff 1 and staff 2 of a two-staff part pair up separately.
   */
  private String getTextForGradualChange(GradualChange gradualChange, int staffIndex) {
    String s = null;
    if (gradualChange != GradualChange.GRADUAL_CHANGE_NONE) {
      s = "\n      <direction placement=\"below\">";
      s = s + "\n        <direction-type>";
      s = s + "\n          <wedge type=\"" +
          ((gradualChange == GradualChange.CRESCENDO_START) ? "crescendo" :
              ((gradualChange == GradualChange.DIMINUENDO_START) ? "diminuendo" : "stop")) +
          "\" number=\"" + staffIndex + "\" />";
      s = s + "\n        </direction-type>";
      s = s + "\n      </direction>";
    }
    return s;
  }

  /**
   * Returns a dynamics direction placed below. The mark name from MusicTheoryHelper is used as the
   * element name, and null is returned for DYNAMICS_NONE.
   */
  private String getTextForDynamics(Dynamics dynamics, int staffIndex) {
    String s = null;
    if (dynamics != Dynamics.DYNAMICS_NONE) {
      s = "\n      <direction placement=\"below\">";
      s = s + "\n        <direction-type>";
      s = s + "\n          <dynamics><" + MusicTheoryHelper.getStringForDynamics(dynamics) + "/></dynamics>";
      s = s + "\n        </direction-type>";
      s = s + "\n        <staff>" + staffIndex + "</staff>";
      s = s + "\n      </direction>";
    }
    return s;
  }

  /**
   * Opens or closes an octave shift. An 8va start is placed above with type down, an 8vb start
   * below with type up, and a stop keeps the placement and uses type stop. Every shift uses number
   * 1.
   */
  private String getTextForOctaveSign(OctaveSign octaveSign, boolean start) {
    return String.format("\n      <direction placement=\"%s\">\n        <direction-type>\n          <octave-shift type=\"%s\" number=\"1\"/>\n        </direction-type>\n      </direction>",
        (octaveSign == OctaveSign.O8VA) ? "above" : "below", start ? ((octaveSign == OctaveSign.O8VA) ? "down" : "up") : "stop");
  }

  /**
   * Writes a note stop comment as words, above the staff for the upper layer and below it for the
   * lower layer.
   */
  private String getTextForComment(String comment, boolean inUpperLayer) {
    return String.format("\n      <direction placement=\"%s\">\n        <direction-type>\n          <words>%s</words>\n        </direction-type>\n      </direction>",
       inUpperLayer ? "above" : "below", TextUtils.escapeString(comment));
  }

  /**
   * Writes every note stop of one measure of a pitched track, upper layer first and lower layer
   * second, each note as its own note element. staffIndex is the staff number written on notes,
   * dynamics, wedges and numbered slurs; a value of -1 leaves the staff element off notes.
   * trackIndex selects the lyric line count.
   */
  private String getTextForNoteStopsInMeasure(Measure measure, int staffIndex, TrackProcessInfo processInfo, int trackIndex) {
    String s = "";

    // Calculate beaming groups for upper / lower layer
    List<BeamingGroup> beamingGroupsUpperLayer = MusicTheoryHelper.calculateBeamingGroups(measure,
        new ArrayList<>(), processInfo.track.isTwoLayerMode(), 1);
    // Beaming groups are computed separately for each layer. Their begin and end positions count
    // stops within that layer, which is why lower-layer stops are passed with an offset below.
    List<BeamingGroup> beamingGroupsLowerLayer = MusicTheoryHelper.calculateBeamingGroups(measure,
        new ArrayList<>(), processInfo.track.isTwoLayerMode(), 2);

    // Whether the previous syllable of each lyric line ended a word
    int numOfLyricLines = song.getNumberOfLyricLinesOfTrackIndex(trackIndex, false);
    // One flag per lyric line records whether the last syllable ended a word. All flags start
    // true, and the list is rebuilt for each measure, so every measure starts as if the previous
    // syllable ended a word.
    List<Boolean> lyricEnds = new ArrayList<>();
    for (int i = 0; i < numOfLyricLines; i++) {
      lyricEnds.add(true);
    }

    // Upper and lower stops are joined into one list. A position below getNoteStops().size()
    // belongs to the upper layer.
    List<NoteStop> noteStops = new ArrayList<>();
    noteStops.addAll(measure.getNoteStops());
    noteStops.addAll(measure.getNoteStops2());
    // Voice elements are written only when the lower layer has stops.
    boolean hasTwoLayers = measure.getNoteStops2().size() > 0;
    int upperLayerDuration = 0;

    for (int i = 0; i < noteStops.size(); i++) {
      boolean inUpperLayer = (i < measure.getNoteStops().size());
      NoteStop noteStop = noteStops.get(i);
      // Grace notes are written before their main note stop and take the same layer flag.
      if (noteStop.getGracedNotes() != null &&
          noteStop.getGracedNotes().size() > 0) {
        for (NoteStop graceNoteStop : noteStop.getGracedNotes()) {
          s += getTextForGraceNoteStop(graceNoteStop, noteStop, measure, staffIndex, processInfo, inUpperLayer);
        }
      }
      // The stop's length in divisions. It is added to the upper-layer total after the stop's
      // notes are written.
      int duration = noteStop.getNumOf1920ths();
      // A chord symbol is written as a harmony element before the stop's notes.
      if (noteStop.getChord() != null) {
        s = s + getXmlForChord(noteStop.getChord());
      }
      for (int j = 0; j < noteStop.getNotes().size(); j++) {
        SingleNote note = noteStop.getNotes().get(j);

        // Wedges, dynamics, octave shifts and comments apply to the whole stop, so they are
        // written once, before its first note. A lone 8va stop that is both a start and a stop
        // gets the start direction followed by the stop direction.
        if (j == 0) {
          if (noteStop.getGradualChange() != GradualChange.GRADUAL_CHANGE_NONE) {
            s += getTextForGradualChange(noteStop.getGradualChange(), staffIndex);
          }
          if (noteStop.getDynamics() != Dynamics.DYNAMICS_NONE) {
            s += getTextForDynamics(noteStop.getDynamics(), staffIndex);
          }
          if (processInfo.startOctaveSigns8va.contains(noteStop)) {
            s += getTextForOctaveSign(noteStop.getOctaveSign(), true);
          } else if (processInfo.startOctaveSigns8vb.contains(noteStop)) {
            s += getTextForOctaveSign(noteStop.getOctaveSign(), true);
          }
          if (processInfo.stopOctaveSigns8va.contains(noteStop)) {
            s += getTextForOctaveSign(noteStop.getOctaveSign(), false);
          } else if (processInfo.stopOctaveSigns8vb.contains(noteStop)) {
            s += getTextForOctaveSign(noteStop.getOctaveSign(), false);
          }
          if (noteStop.getComment() != null && noteStop.getComment().length() > 0) {
            s += getTextForComment(noteStop.getComment(), inUpperLayer);
          }
        }
        s = s + "\n      <note>";
        // Each note after the first in a stop is marked as a chord member, so it sounds together
        // with the first.
        if (j > 0) {
          s = s + "\n        <chord/>";
        }

        // Write notestop info
        boolean startTie = processInfo.startTies.contains(note);
        // Tie and slur membership is checked per note, tuplet and glissando membership per stop.
        // Each lookup is a List.contains, which compares with equals.
        boolean stopTie = processInfo.stopTies.contains(note);
        boolean startSlur = processInfo.startSlurs.contains(note);
        boolean stopSlur = processInfo.stopSlurs.contains(note);
        boolean startSlurTypeUp = processInfo.startSlurTypesUp.contains(note);
        boolean stopSlurTypeUp = processInfo.stopSlurTypesUp.contains(note);
        boolean startSlurTypeDown = processInfo.startSlurTypesDown.contains(note);
        boolean stopSlurTypeDown = processInfo.stopSlurTypesDown.contains(note);
        boolean startTriplet = processInfo.startTriplets.contains(noteStop);
        boolean stopTriplet = processInfo.stopTriplets.contains(noteStop);
        boolean startDuplet = processInfo.startDuplets.contains(noteStop);
        boolean stopDuplet = processInfo.stopDuplets.contains(noteStop);
        boolean startQuadruplet = processInfo.startQuadruplets.contains(noteStop);
        boolean stopQuadruplet = processInfo.stopQuadruplets.contains(noteStop);
        boolean startQuintuplet = processInfo.startQuintuplets.contains(noteStop);
        boolean stopQuintuplet = processInfo.stopQuintuplets.contains(noteStop);
        boolean startSextuplet = processInfo.startSextuplets.contains(noteStop);
        boolean stopSextuplet = processInfo.stopSextuplets.contains(noteStop);
        boolean stopGlissando = processInfo.stopGlissandos.contains(noteStop);

        // Note index 50 is a rest
        if (note.getIndex() != 50) {
          s = s + "\n        <pitch>";
          s = s + "\n          <step>" + note.getStep() + "</step>";
          if (note.getAccidental() != Accidental.NONE) {
            s = s + "\n          <alter>" + note.getAlterValueForAccidental() + "</alter>";
          }
          // The octave from getOctave for the measure clef is raised by 1 under O8VA and lowered
          // by 1 under O8VB. An octave of 4 is written as 5 and 3 respectively.
          s = s + "\n          <octave>" +
              (note.getOctave(measure.getClef()) +
              ((noteStop.getOctaveSign() == OctaveSign.O8VA) ? 1 :
              ((noteStop.getOctaveSign() == OctaveSign.O8VB) ? -1 : 0))) +
              "</octave>";
          s = s + "\n        </pitch>";
        } else {
          s = s + "\n        <rest />";
        }
        // At 480 divisions per quarter, a note stop of 240 is written as an eighth-note duration.
        s = s + "\n        <duration>" + noteStop.getNumOf1920ths() + "</duration>";
        // The stop tie is written before the start tie, so a note tied on both sides lists them in
        // that order. The notations block below keeps the same order.
        if (stopTie) {
          s = s + "\n        <tie type=\"stop\"/>";
        }
        if (startTie) {
          s = s + "\n        <tie type=\"start\"/>";
        }
        // The voice number is the stop's layer, 1 or 2, and is written only for measures with two
        // layers.
        if (hasTwoLayers) {
          s = s + "\n        <voice>" + noteStop.getLayer() + "</voice>";
        }
        s = s + "\n        <type>" + noteStop.getNoteType() + "</type>";
        // Dots are left out for tuplet stops, whose length is carried by time-modification
        // instead. A double dot writes two dot elements.
        if (noteStop.getDotType() != DotType.DOT_NONE &&
            noteStop.getTupletType() == TupletType.TUPLET_NONE) {
          s = s + ((noteStop.getDotType() == DotType.DOT_SINGLE) ?
              "\n        <dot />" :
              "\n        <dot />\n        <dot />");
        }
        // Finds the original stop at the same position in the original list, which relies on the
        // processed and original lists being aligned one to one. A stop missing from the processed
        // list gives index -1, and get then throws.
        NoteStop originalNoteStop = null;
        if (inUpperLayer) {
          int index = processInfo.processedNoteStops.indexOf(noteStop);
          originalNoteStop = processInfo.originalNoteStops.get(index);
        } else {
          int index = processInfo.processedNoteStops2.indexOf(noteStop);
          originalNoteStop = processInfo.originalNoteStops2.get(index);
        }
        // An accidental element is written only when the original note had an accidental. Its text
        // is taken from getAccidentalString of the processed note.
        SingleNote originalNote = originalNoteStop.getNoteHavingIndex(note.getIndex());
        if (originalNote.getIndex() != 50 &&
            originalNote.getAccidental() != Accidental.NONE) {
          String accidentalString = note.getAccidentalString();
          if (accidentalString != null) {
            s = s + "\n        <accidental>" + accidentalString + "</accidental>";
          }
        }
        // Each tuplet type writes actual notes against normal notes: 3 in 2 for triplets, 2 in 3
        // for duplets, 4 in 6 for quadruplets, 5 in 4 for quintuplets and 6 in 4 for sextuplets.
        if (noteStop.getTupletType() == TupletType.TRIPLET) {
          s = s + "\n        <time-modification>";
          s = s + "\n          <actual-notes>3</actual-notes>";
          s = s + "\n          <normal-notes>2</normal-notes>";
          s = s + "\n        </time-modification>";
        }
        if (noteStop.getTupletType() == TupletType.DUPLET) {
          s = s + "\n        <time-modification>";
          s = s + "\n          <actual-notes>2</actual-notes>";
          s = s + "\n          <normal-notes>3</normal-notes>";
          s = s + "\n        </time-modification>";
        }
        if (noteStop.getTupletType() == TupletType.QUADRUPLET) {
          s = s + "\n        <time-modification>";
          s = s + "\n          <actual-notes>4</actual-notes>";
          s = s + "\n          <normal-notes>6</normal-notes>";
          s = s + "\n        </time-modification>";
        }
        if (noteStop.getTupletType() == TupletType.QUINTUPLET) {
          s = s + "\n        <time-modification>";
          s = s + "\n          <actual-notes>5</actual-notes>";
          s = s + "\n          <normal-notes>4</normal-notes>";
          s = s + "\n        </time-modification>";
        }
        if (noteStop.getTupletType() == TupletType.SEXTUPLET) {
          s = s + "\n        <time-modification>";
          s = s + "\n          <actual-notes>6</actual-notes>";
          s = s + "\n          <normal-notes>4</normal-notes>";
          s = s + "\n        </time-modification>";
        }
        // Callers here pass 1 or 2, so pitched notes always carry a staff element.
        if (staffIndex != -1) {
          s = s + "\n        <staff>" + staffIndex + "</staff>";
        }
        // Beams are written once per stop, on its first note. For the lower layer the position is
        // moved back by the number of upper stops so that it indexes getNoteStops2.
        if (j == 0) {
          if (inUpperLayer) {
            s = s + getBeamTextForNote(beamingGroupsUpperLayer, i, measure.getNoteStops());
          } else {
            s = s + getBeamTextForNote(beamingGroupsLowerLayer, i - measure.getNoteStops().size(), measure.getNoteStops2());
          }
        }

        // Only include <notation> if it is needed
        if (startTie || stopTie || startSlur || stopSlur || startSlurTypeUp ||
            stopSlurTypeUp || startSlurTypeDown || stopSlurTypeDown || startTriplet ||
            stopTriplet || startDuplet || stopDuplet || startQuadruplet ||
            stopQuadruplet || startQuintuplet || stopQuintuplet || startSextuplet || stopSextuplet ||
            noteStop.getArticulations().size() > 0 || noteStop.getOrnament() != Ornament.ORNAMENT_NONE ||
            stopGlissando ||
            (note.getFinger() != null && note.getFinger().length() > 0) ||
            (note.getPluck() != null && note.getPluck().length() > 0)) {
          // Inside notations the order is ties, plain slurs, tuplet start and stop, numbered
          // slurs, articulations, ornaments, glissando stop and then technical marks.
          s = s + "\n        <notations>";
          if (stopTie) {
            s = s + "\n          <tied type=\"stop\"/>";
          }
          if (startTie) {
            s = s + "\n          <tied type=\"start\"/>";
          }
          if (stopSlur) {
            s = s + "\n          <slur type=\"stop\"/>";
          }
          if (startSlur) {
            s = s + "\n          <slur type=\"start\"/>";
          }
          if (startTriplet || startDuplet || startQuadruplet || startQuintuplet || startSextuplet) {
            s = s + "\n          <tuplet type=\"start\"/>";
          }
          if (stopTriplet || stopDuplet || stopQuadruplet || stopQuintuplet || stopSextuplet) {
            s = s + "\n          <tuplet type=\"stop\"/>";
          }
          // Numbered slurs from SLUR_START and SLUR_END use layer plus staff index as their
          // number. Layer 1 on staff 1 gives 2, while layer 2 on staff 1 and layer 1 on staff 2
          // both give 3.
          if (startSlurTypeUp) {
            s = s + "\n          <slur type=\"start\" number=\"" + (noteStop.getLayer() + staffIndex) + "\" placement=\"above\"/>";
          }
          if (stopSlurTypeUp) {
            s = s + "\n          <slur type=\"stop\" number=\"" + (noteStop.getLayer() + staffIndex) + "\"/>";
          }
          if (startSlurTypeDown) {
            s = s + "\n          <slur type=\"start\" number=\"" + (noteStop.getLayer() + staffIndex) + "\" placement=\"below\"/>";
          }
          if (stopSlurTypeDown) {
            s = s + "\n          <slur type=\"stop\" number=\"" + (noteStop.getLayer() + staffIndex) + "\"/>";
          }
          // Articulations belong to the stop, so they are written on its first note only.
          // Ornaments below are written on every note that has a notations block.
          if (j == 0 && noteStop.getArticulations().size() > 0) {
            s = s + getArticulationsTextForNoteStop(noteStop);
          }
          if (noteStop.getOrnament() != Ornament.ORNAMENT_NONE) {
            s = s + getOrnamentTextForNoteStop(noteStop);
          }
          if (stopGlissando) {
            s = s + "\n          <glissando line-type=\"solid\" number=\"1\" type=\"stop\"/>";
          }
          // Fingering and pluck are wrapped in one technical element when either is non-empty.
          if ((note.getFinger() != null && note.getFinger().length() > 0) ||
              (note.getPluck() != null && note.getPluck().length() > 0)) {
            s = s + "\n          <technical>";
            if (note.getFinger() != null && note.getFinger().length() > 0) {
              s = s + "\n         <fingering>" + note.getFinger() + "</fingering>";
            }
            if (note.getPluck() != null && note.getPluck().length() > 0) {
              s = s + "\n         <pluck>" + note.getPluck() + "</pluck>";
            }
            s = s + "\n          </technical>";
          }
          s = s + "\n        </notations>";
        }

        // Lyrics, with syllabic type from trailing hyphens
        if (j == 0 && noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
          // Each lyric line gets its own number starting at 1. The syllabic type depends on
          // whether the previous syllable on that line ended a word and whether this one ends with
          // a hyphen. Lines "lo-", "ve" give begin then end; "a-", "b-", "c" give begin, middle,
          // end; a syllable without a hyphen after a finished word is single.
          for (int k = 0; k < noteStop.getLyrics().size(); k++) {
            String syllabic = "";
            String lyric = noteStop.getLyrics().get(k);
            if (lyricEnds.get(k)) {
              if (!lyric.endsWith("-")) {
                syllabic = "single";
                lyricEnds.set(k, true);
              } else {
                syllabic = "begin";
                lyricEnds.set(k, false);
              }
            } else {
              if (!lyric.endsWith("-")) {
                syllabic = "end";
                lyricEnds.set(k, true);
              } else {
                syllabic = "middle";
                lyricEnds.set(k, false);
              }
            }
            // The trailing hyphen only marks that the word continues, so it is stripped before the
            // text is written.
            if (lyric.endsWith("-")) {
              lyric = lyric.substring(0, lyric.length() - 1);
            }
            s = s + "\n        <lyric number=\"" + (k + 1) + "\">";
            s = s + "\n          <syllabic>" + syllabic + "</syllabic>";
            s = s + "\n          <text>" + TextUtils.escapeString(lyric) + "</text>";
            s = s + "\n        </lyric>";
          }
        }
        s = s + "\n      </note>";
      }

      // Only upper-layer stops add to the total that the backup element uses.
      if (inUpperLayer) {
        upperLayerDuration += duration;
      }
      // After the last upper stop, if lower stops follow, the position backs up by the upper
      // total. For upper stops of 480, 480 and 960 it backs up 1920 before the lower voice begins.
      if (i == measure.getNoteStops().size() - 1 && i < noteStops.size() - 1) {
        s = s + "\n      <backup><duration>" + upperLayerDuration + "</duration></backup>";
      }
    }
    return s;
  }

  /**
   * Drum version of the measure writer. Notes are unpitched, with display step and octave from
   * Drumset, and each points at its drum instrument id. Voice is always written, and staff 1 is
   * used for wedges and dynamics. Notations cover only ties, slurs, tuplets, articulations and
   * tremolo.
   */
  private String getTextForNoteStopsInMeasureForDrumset(Measure measure, int trackIndex, int partIndex, TrackProcessInfo processInfo) {
    String s = "";

    // Calculate beaming groups for upper / lower layer
    List<BeamingGroup> beamingGroupsUpperLayer = MusicTheoryHelper.calculateBeamingGroups(measure,
        new ArrayList<>(), processInfo.track.isTwoLayerMode(), 1);
    List<BeamingGroup> beamingGroupsLowerLayer = MusicTheoryHelper.calculateBeamingGroups(measure,
        new ArrayList<>(), processInfo.track.isTwoLayerMode(), 2);

    List<NoteStop> noteStops = new ArrayList<>();
    noteStops.addAll(measure.getNoteStops());
    noteStops.addAll(measure.getNoteStops2());
    boolean hasTwoLayers = measure.getNoteStops2().size() > 0;
    int upperLayerDuration = 0;

    for (int i = 0; i < noteStops.size(); i++) {
      NoteStop noteStop = noteStops.get(i);
      // This duration is also the one written into each note element and added to the running
      // total below.
      int duration = noteStop.getNumOf1920ths();
      if (noteStop.getChord() != null) {
        s = s + getXmlForChord(noteStop.getChord());
      }
      for (int j = 0; j < noteStop.getNotes().size(); j++) {
        SingleNote note = noteStop.getNotes().get(j);

        if (j == 0) {
          if (noteStop.getGradualChange() != GradualChange.GRADUAL_CHANGE_NONE) {
            s += getTextForGradualChange(noteStop.getGradualChange(), 1);
          }
          if (noteStop.getDynamics() != Dynamics.DYNAMICS_NONE) {
            s += getTextForDynamics(noteStop.getDynamics(), 1);
          }
          if (noteStop.getComment() != null && noteStop.getComment().length() > 0) {
            // Here the stop's layer, not its position in the list, decides comment placement and
            // which beaming groups are used.
            boolean inUpperLayer = (noteStop.getLayer() == 1);
            s += getTextForComment(noteStop.getComment(), inUpperLayer);
          }
        }
        s = s + "\n      <note>";
        if (j > 0) {
          s = s + "\n        <chord/>";
        }

        // Write notestop info
        boolean startTie = processInfo.startTies.contains(note);
        boolean stopTie = processInfo.stopTies.contains(note);
        boolean startSlur = processInfo.startSlurs.contains(note);
        boolean stopSlur = processInfo.stopSlurs.contains(note);
        boolean startSlurTypeUp = processInfo.startSlurTypesUp.contains(note);
        boolean stopSlurTypeUp = processInfo.stopSlurTypesUp.contains(note);
        boolean startSlurTypeDown = processInfo.startSlurTypesDown.contains(note);
        boolean stopSlurTypeDown = processInfo.stopSlurTypesDown.contains(note);
        boolean startTriplet = processInfo.startTriplets.contains(noteStop);
        boolean stopTriplet = processInfo.stopTriplets.contains(noteStop);
        boolean startDuplet = processInfo.startDuplets.contains(noteStop);
        boolean stopDuplet = processInfo.stopDuplets.contains(noteStop);
        boolean startQuadruplet = processInfo.startQuadruplets.contains(noteStop);
        boolean stopQuadruplet = processInfo.stopQuadruplets.contains(noteStop);
        boolean startQuintuplet = processInfo.startQuintuplets.contains(noteStop);
        boolean stopQuintuplet = processInfo.stopQuintuplets.contains(noteStop);
        boolean startSextuplet = processInfo.startSextuplets.contains(noteStop);
        boolean stopSextuplet = processInfo.stopSextuplets.contains(noteStop);

        // Write note index; 50 is a rest
        if (note.getIndex() != 50) {
          s = s + "\n        <unpitched>";
          // Display step and octave say where the drum note is drawn on the percussion staff. The
          // sound is picked by the instrument element below.
          s = s + "\n          <display-step>" + Drumset.getDrumsetNoteDisplayStep(note.getIndex()) + "</display-step>";
          s = s + "\n          <display-octave>" + Drumset.getDrumsetNoteDisplayOctave(note.getIndex()) + "</display-octave>";
          s = s + "\n        </unpitched>";
        } else {
          s = s + "\n        <rest />";
        }
        s = s + "\n        <duration>" + duration + "</duration>";
        if (stopTie) {
          s = s + "\n        <tie type=\"stop\"/>";
        }
        if (startTie) {
          s = s + "\n        <tie type=\"start\"/>";
        }
        if (note.getIndex() != 50) {
          // The instrument id uses the same P<part>-I<midi index> form declared in the part-list,
          // so each drum note resolves to its sound. Rests get no instrument.
          s = s + "\n        <instrument id=\"" +
              String.format("P%d-I%d", partIndex, Drumset.getMidiIndexForNoteIndex(note.getIndex())) + "\"/>";
        }
        // Voice is written even when the measure has only one layer.
        s = s + "\n        <voice>" + noteStop.getLayer() + "</voice>";
        s = s + "\n        <type>" + noteStop.getNoteType() + "</type>";
        if (noteStop.getDotType() != DotType.DOT_NONE &&
            noteStop.getTupletType() == TupletType.TUPLET_NONE) {
          s = s + ((noteStop.getDotType() == DotType.DOT_SINGLE) ?
              "\n        <dot />" :
              "\n        <dot />\n        <dot />");
        }
        if (noteStop.getTupletType() == TupletType.TRIPLET) {
          s = s + "\n        <time-modification>";
          s = s + "\n          <actual-notes>3</actual-notes>";
          s = s + "\n          <normal-notes>2</normal-notes>";
          s = s + "\n        </time-modification>";
        }
        if (noteStop.getTupletType() == TupletType.DUPLET) {
          s = s + "\n        <time-modification>";
          s = s + "\n          <actual-notes>2</actual-notes>";
          s = s + "\n          <normal-notes>3</normal-notes>";
          s = s + "\n        </time-modification>";
        }
        if (noteStop.getTupletType() == TupletType.QUADRUPLET) {
          s = s + "\n        <time-modification>";
          s = s + "\n          <actual-notes>4</actual-notes>";
          s = s + "\n          <normal-notes>6</normal-notes>";
          s = s + "\n        </time-modification>";
        }
        if (noteStop.getTupletType() == TupletType.QUINTUPLET) {
          s = s + "\n        <time-modification>";
          s = s + "\n          <actual-notes>5</actual-notes>";
          s = s + "\n          <normal-notes>4</normal-notes>";
          s = s + "\n        </time-modification>";
        }
        if (noteStop.getTupletType() == TupletType.SEXTUPLET) {
          s = s + "\n        <time-modification>";
          s = s + "\n          <actual-notes>6</actual-notes>";
          s = s + "\n          <normal-notes>4</normal-notes>";
          s = s + "\n        </time-modification>";
        }
        // Drumset returns a notehead for some note index and timing pairs. A null result keeps the
        // default notehead.
        String noteHead = Drumset.getDumsetNoteHeadIfNeeded(note.getIndex(), noteStop.getTiming());
        if (noteHead != null) {
          s = s + "\n        <notehead>" + noteHead + "</notehead>";
        }
        if (j == 0) {
          if (noteStop.getLayer() == 1) {
            s = s + getBeamTextForNote(beamingGroupsUpperLayer, i, measure.getNoteStops());
          } else {
            s = s + getBeamTextForNote(beamingGroupsLowerLayer, i - measure.getNoteStops().size(), measure.getNoteStops2());
          }
        }

        // Only include <notation> if it is needed
        if (stopTie || startTie || startSlur || stopSlur || startSlurTypeUp ||
            stopSlurTypeUp || startSlurTypeDown || stopSlurTypeDown || startTriplet ||
            stopTriplet || startDuplet || stopDuplet || startQuadruplet ||
            stopQuadruplet || startQuintuplet || stopQuintuplet || startSextuplet || stopSextuplet ||
            noteStop.getArticulations().size() > 0 || noteStop.getOrnament() == Ornament.TREMOLO) {
          // Same notation order as the pitched writer. Slur numbers are layer plus 1, giving 2 for
          // the upper voice and 3 for the lower one.
          s = s + "\n        <notations>";
          if (stopTie) {
            s = s + "\n          <tied type=\"stop\"/>";
          }
          if (startTie) {
            s = s + "\n          <tied type=\"start\"/>";
          }
          if (stopSlur) {
            s = s + "\n          <slur type=\"stop\"/>";
          }
          if (startSlur) {
            s = s + "\n          <slur type=\"start\"/>";
          }
          if (startTriplet || startDuplet || startQuadruplet || startQuintuplet || startSextuplet) {
            s = s + "\n          <tuplet type=\"start\"/>";
          }
          if (stopTriplet || stopDuplet || stopQuadruplet || stopQuintuplet || stopSextuplet) {
            s = s + "\n          <tuplet type=\"stop\"/>";
          }
          if (startSlurTypeUp) {
            s = s + "\n          <slur type=\"start\" number=\"" + (noteStop.getLayer() + 1) + "\" placement=\"above\"/>";
          }
          if (stopSlurTypeUp) {
            s = s + "\n          <slur type=\"stop\" number=\"" + (noteStop.getLayer() + 1) + "\"/>";
          }
          if (startSlurTypeDown) {
            s = s + "\n          <slur type=\"start\" number=\"" + (noteStop.getLayer() + 1) + "\" placement=\"below\"/>";
          }
          if (stopSlurTypeDown) {
            s = s + "\n          <slur type=\"stop\" number=\"" + (noteStop.getLayer() + 1) + "\"/>";
          }
          if (j == 0 && noteStop.getArticulations().size() > 0) {
            s = s + getArticulationsTextForNoteStop(noteStop);
          }
          // Tremolo is the only ornament written for drum notes.
          if (noteStop.getOrnament() == Ornament.TREMOLO) {
            s = s + getTremoloTextForNoteStop(noteStop);
          }
          s = s + "\n        </notations>";
        }

        s = s + "\n      </note>";
      }

      // Every stop adds to the total, but the backup is written right after the last upper stop,
      // when the total still holds only upper-layer durations.
      upperLayerDuration += duration;
      // Testing hasTwoLayers gives the same result as a position check: with lower stops present,
      // the last upper stop is never the last stop in the list.
      if (i == measure.getNoteStops().size() - 1 && hasTwoLayers) {
        s = s + "\n      <backup><duration>" + upperLayerDuration + "</duration></backup>";
      }
    }
    return s;
  }

  /**
   * Writes each note of a grace stop as a grace note element placed before its main stop. No
   * duration element is written, since MusicXML grace notes do not take one. The octave is not
   * shifted by the main stop's octave sign.
   */
  private String getTextForGraceNoteStop(NoteStop graceNoteStop, NoteStop mainNoteStop, Measure measure, int staffIndex, TrackProcessInfo processInfo, boolean inUpperLayer) {
    String s = "";
    boolean hasTwoLayers = measure.getNoteStops2().size() > 0;
    for (int j = 0; j < graceNoteStop.getNotes().size(); j++) {
      SingleNote note = graceNoteStop.getNotes().get(j);

      // Comment is written before the first note
      if (j == 0) {
        if (graceNoteStop.getComment() != null && graceNoteStop.getComment().length() > 0) {
          s += getTextForComment(graceNoteStop.getComment(), inUpperLayer);
        }
      }
      s = s + "\n      <note>";

      // GRACE_NOTE_ACCI is drawn with a slash; every other grace type gets a plain grace element.
      if (graceNoteStop.getGraceNoteType() == GraceNoteType.GRACE_NOTE_ACCI) {
        s = s + "\n        <grace slash=\"yes\"/>";
      } else {
        s = s + "\n        <grace/>";
      }
      // Grace notes are always written with a pitch; there is no rest check here.
      s = s + "\n        <pitch>";
      s = s + "\n          <step>" + note.getStep() + "</step>";
      if (note.getAccidental() != Accidental.NONE) {
        s = s + "\n          <alter>" + note.getAlterValueForAccidental() + "</alter>";
      }
      s = s + "\n          <octave>" + note.getOctave(measure.getClef()) + "</octave>";
      s = s + "\n        </pitch>";
      if (hasTwoLayers) {
        s = s + "\n        <voice>" + graceNoteStop.getLayer() + "</voice>";
      }
      s = s + "\n        <type>" + graceNoteStop.getNoteType() + "</type>";
      if (graceNoteStop.getDotType() != DotType.DOT_NONE &&
          graceNoteStop.getTupletType() == TupletType.TUPLET_NONE) {
        s = s + ((graceNoteStop.getDotType() == DotType.DOT_SINGLE) ?
            "\n        <dot />" :
            "\n        <dot />\n        <dot />");
      }
      // The original grace stop is found in two steps. The main stop's position gives the original
      // main stop, and the grace stop's position in getGracedNotes then picks the original grace
      // stop, so both grace lists must share order and length.
      NoteStop originalMainNoteStop = null;
      if (inUpperLayer) {
        int index = processInfo.processedNoteStops.indexOf(mainNoteStop);
        originalMainNoteStop = processInfo.originalNoteStops.get(index);
      } else {
        int index = processInfo.processedNoteStops2.indexOf(mainNoteStop);
        originalMainNoteStop = processInfo.originalNoteStops2.get(index);
      }
      int index = mainNoteStop.getGracedNotes().indexOf(graceNoteStop);
      NoteStop originalNoteStop = originalMainNoteStop.getGracedNotes().get(index);
      SingleNote originalNote = originalNoteStop.getNoteHavingIndex(note.getIndex());
      if (originalNote.getIndex() != 50 &&
          originalNote.getAccidental() != Accidental.NONE) {
        String accidentalString = note.getAccidentalString();
        if (accidentalString != null) {
          s = s + "\n        <accidental>" + accidentalString + "</accidental>";
        }
      }
      if (graceNoteStop.getTupletType() == TupletType.TRIPLET) {
        s = s + "\n        <time-modification>";
        s = s + "\n          <actual-notes>3</actual-notes>";
        s = s + "\n          <normal-notes>2</normal-notes>";
        s = s + "\n        </time-modification>";
      }
      if (graceNoteStop.getTupletType() == TupletType.DUPLET) {
        s = s + "\n        <time-modification>";
        s = s + "\n          <actual-notes>2</actual-notes>";
        s = s + "\n          <normal-notes>3</normal-notes>";
        s = s + "\n        </time-modification>";
      }
      if (graceNoteStop.getTupletType() == TupletType.QUADRUPLET) {
        s = s + "\n        <time-modification>";
        s = s + "\n          <actual-notes>4</actual-notes>";
        s = s + "\n          <normal-notes>6</normal-notes>";
        s = s + "\n        </time-modification>";
      }
      if (graceNoteStop.getTupletType() == TupletType.QUINTUPLET) {
        s = s + "\n        <time-modification>";
        s = s + "\n          <actual-notes>5</actual-notes>";
        s = s + "\n          <normal-notes>4</normal-notes>";
        s = s + "\n        </time-modification>";
      }
      if (graceNoteStop.getTupletType() == TupletType.SEXTUPLET) {
        s = s + "\n        <time-modification>";
        s = s + "\n          <actual-notes>6</actual-notes>";
        s = s + "\n          <normal-notes>4</normal-notes>";
        s = s + "\n        </time-modification>";
      }
      // Grace notes carry the staff number but no beam or notations.
      if (staffIndex != -1) {
        s = s + "\n        <staff>" + staffIndex + "</staff>";
      }
      s = s + "\n      </note>";
    }
    return s;
  }

  /**
   * Writes a fermata first, outside any articulations element, then opens articulations at the
   * first listed articulation and closes it at the end. For [FERMATA, STACCATO] the result is a
   * fermata followed by articulations holding staccato; [FERMATA] alone writes no articulations
   * element. MARCATO maps to strong-accent and ACCENTO to accent.
   */
  private String getArticulationsTextForNoteStop(NoteStop noteStop) {
    String s = "";
    if (noteStop.getArticulations().contains(Articulation.FERMATA)) {
      s = s + "\n          <fermata/>";
    }
    boolean articlationsTextAdded = false;
    for (Articulation articulation : noteStop.getArticulations()) {
      switch (articulation) {
        case STACCATO:
          if (!articlationsTextAdded) {
            s = s + "\n          <articulations>";
            articlationsTextAdded = true;
          }
          s = s + "\n            <staccato/>";
          break;
        case STACCATISSIMO:
          if (!articlationsTextAdded) {
            s = s + "\n          <articulations>";
            articlationsTextAdded = true;
          }
          s = s + "\n            <staccatissimo/>";
          break;
        case MARCATO:
          if (!articlationsTextAdded) {
            s = s + "\n          <articulations>";
            articlationsTextAdded = true;
          }
          s = s + "\n            <strong-accent/>";
          break;
        case ACCENTO:
          if (!articlationsTextAdded) {
            s = s + "\n          <articulations>";
            articlationsTextAdded = true;
          }
          s = s + "\n            <accent/>";
          break;
        case TENUTO:
          if (!articlationsTextAdded) {
            s = s + "\n          <articulations>";
            articlationsTextAdded = true;
          }
          s = s + "\n            <tenuto/>";
          break;
      }
    }
    if (articlationsTextAdded) {
      s = s + "\n          </articulations>";
    }
    return s;
  }

  /**
   * Returns the ornament markup for a stop, or an empty string for any ornament without a case
   * here.
   */
  private String getOrnamentTextForNoteStop(NoteStop noteStop) {
    switch (noteStop.getOrnament()) {
      case REGULAR_TURN: {
        return "\n          <ornaments>\n            <turn placement=\"above\"/>\n          </ornaments>";
      }
      case INVERTED_TURN: {
        return "\n          <ornaments>\n            <inverted-turn/>\n          </ornaments>";
      }
      // UPPER_MORDENT is written as inverted-mordent and LOWER_MORDENT as mordent.
      case UPPER_MORDENT: {
        return "\n          <ornaments>\n            <inverted-mordent placement=\"above\"/>\n          </ornaments>";
      }
      case LOWER_MORDENT: {
        return "\n          <ornaments>\n            <mordent placement=\"above\"/>\n          </ornaments>";
      }
      case TRILL: {
        return "\n          <ornaments>\n            <trill-mark placement=\"above\"/>\n          </ornaments>";
      }
      // Tremolo goes through the shared tremolo writer, which the drum notes use as well.
      case TREMOLO: {
        return getTremoloTextForNoteStop(noteStop);
      }
      // Arpeggiate is returned on its own, not wrapped in an ornaments element.
      case ARPEGGIO: {
        return "\n          <arpeggiate number=\"1\"/>";
      }
      // Only the glissando start is written here. Its stop comes from stopGlissandos on the next
      // stop.
      case GLISSANDO: {
        return "\n          <glissando line-type=\"solid\" number=\"1\" type=\"start\"/>";
      }
    }
    return "";
  }

  /**
   * Writes a single-note tremolo with 1 stroke for a sixteenth, 2 for an eighth and 3 for any
   * other timing. 32nd and 64th stops write nothing.
   */
  private String getTremoloTextForNoteStop(NoteStop noteStop) {
    if (noteStop.getOrnament() == Ornament.TREMOLO &&
        noteStop.getTiming() != Timing.S64TH &&
        noteStop.getTiming() != Timing.T32TH) {
      return "\n          <ornaments>\n            <tremolo type=\"single\">" +
          ((noteStop.getTiming() == Timing.SIXTEENTH) ? "1" :
              ((noteStop.getTiming() == Timing.EIGHTH) ? "2" : "3")) +
          "</tremolo>\n          </ornaments>";
    }
    return "";
  }

  /**
   * Writes the beam elements for the stop at index within its layer's list. Only the beam level
   * matching the stop's timing is written: number 1 for eighths, 2 for sixteenths, 3 for 32nds and
   * 4 for 64ths. On the finer levels, a neighbour at least as long as the level's threshold cannot
   * share that beam, so a hook is drawn instead.
   */
  private String getBeamTextForNote(List<BeamingGroup> beamingGroups, int index, List<NoteStop> noteStops) {
    String s = "";
    NoteStop noteStop = noteStops.get(index);
    for (BeamingGroup beamingGroup : beamingGroups) {
      // A stop is beamed only when it lies inside a group's begin to end range, both ends
      // included.
      if (index >= beamingGroup.getBegin() && index <= beamingGroup.getEnd()) {
        // Eighths begin at the group's first stop, end at its last stop and continue in between.
        if (noteStop.getTiming() == Timing.EIGHTH) {
          s += "\n        <beam number=\"1\">" +
              ((index == beamingGroup.getBegin()) ? "begin" :
               ((index == beamingGroup.getEnd()) ? "end" : "continue")) + "</beam>";
        }
        if (noteStop.getTiming() == Timing.SIXTEENTH) {
          String beamType = "";
          if (index == beamingGroup.getBegin()) {
            // 240 divisions is an eighth at 480 per quarter. A sixteenth that starts a group and
            // is followed by an eighth gets a forward hook; followed by a sixteenth, it begins the
            // beam.
            beamType = (noteStops.get(index + 1).getNumOf1920ths() >= 240) ?
                "forward hook" : "begin";
          } else {
            // In the middle of a group, a previous stop shorter than an eighth means the second
            // beam is already running. The beam then ends at the group end or before a long
            // neighbour, and continues otherwise. After an eighth or longer, the stop begins a new
            // beam or, with no short stop after it, gets a backward hook. For durations 240, 120,
            // 120 the second stop begins and the third ends.
            if (noteStops.get(index - 1).getNumOf1920ths() < 240) {
              beamType = (index == beamingGroup.getEnd() || noteStops.get(index + 1).getNumOf1920ths() >= 240) ?
                  "end" : "continue";
            } else {
              beamType = (index == beamingGroup.getEnd() || noteStops.get(index + 1).getNumOf1920ths() >= 240) ?
                  "backward hook" : "begin";
            }
          }
          s += "\n        <beam number=\"2\">" + beamType + "</beam>";
        }
        // Same scheme one level finer: 120 divisions, a sixteenth, is the threshold for the third
        // beam.
        if (noteStop.getTiming() == Timing.T32TH) {
          String beamType = "";
          if (index == beamingGroup.getBegin()) {
            beamType = (noteStops.get(index + 1).getNumOf1920ths() >= 120) ?
                "forward hook" : "begin";
          } else {
            if (noteStops.get(index - 1).getNumOf1920ths() < 120) {
              beamType = (index == beamingGroup.getEnd() || noteStops.get(index + 1).getNumOf1920ths() >= 120) ?
                  "end" : "continue";
            } else {
              beamType = (index == beamingGroup.getEnd() || noteStops.get(index + 1).getNumOf1920ths() >= 120) ?
                  "backward hook" : "begin";
            }
          }
          s += "\n        <beam number=\"3\">" + beamType + "</beam>";
        }
        // Same scheme again, with 60 divisions, a 32nd, as the threshold for the fourth beam.
        if (noteStop.getTiming() == Timing.S64TH) {
          String beamType = "";
          if (index == beamingGroup.getBegin()) {
            beamType = (noteStops.get(index + 1).getNumOf1920ths() >= 60) ?
                "forward hook" : "begin";
          } else {
            if (noteStops.get(index - 1).getNumOf1920ths() < 60) {
              beamType = (index == beamingGroup.getEnd() || noteStops.get(index + 1).getNumOf1920ths() >= 60) ?
                  "end" : "continue";
            } else {
              beamType = (index == beamingGroup.getEnd() || noteStops.get(index + 1).getNumOf1920ths() >= 60) ?
                  "backward hook" : "begin";
            }
          }
          s += "\n        <beam number=\"4\">" + beamType + "</beam>";
        }
      }
    }
    return s;
  }

  /**
   * Builds one attributes element for a single-staff part. Divisions are always written. Key,
   * time, clef and transpose appear only when their flag is set, in the order divisions, key,
   * time, clef, transpose.
   */
  private String getXmlForMeasureAttributes(Measure measure, Instrument instrument,
      Clef clef, boolean withClefChange, boolean withKeyChange, boolean withTimeChange,
      boolean includeTranspose, int diatonic, int chromatic) {
    // Divisions - number of ticks of a quarter note
    // Time - time signature
    // Key - key signature
    String s;
    // Key is written only when asked for; the caller always asks on the first measure.
    if (withKeyChange) {
      s = "\n      <attributes>" +
          "\n        <divisions>480</divisions>" +
          "\n        <key>" +
          "\n          <fifths>" + MusicTheoryHelper.getKeySignatureNumber(measure.getTone()) + "</fifths>" +
          "\n        </key>";
    } else {
      s = "\n      <attributes>" +
          "\n        <divisions>480</divisions>";
    }
    if (withTimeChange) {
      // For the pick-up measure, the song's main time signature is shown instead of the measure's,
      // so the implicit first measure already shows the meter of the rest.
      TimeSignature timeSignature = (song.getPickUpTimeSignature() != null && isFirstMeasureOfTrack(measure)) ?
        song.getTimeSignature() : measure.getTimeSignature();
      // With a text indicator, 4/4 uses the common symbol and 2/2 the cut symbol. Beats and
      // beat-type are written in every case.
      if (timeSignature.isUseTextIndicator()) {
        if (timeSignature.getNumerator() == 4 && timeSignature.getDenominator() == 4) {
          s = s + "\n        <time symbol=\"common\">";
        } else if (timeSignature.getNumerator() == 2 && timeSignature.getDenominator() == 2) {
          s = s + "\n        <time symbol=\"cut\">";
        } else {
          s = s + "\n        <time>";
        }
      } else {
        s = s + "\n        <time>";
      }
      s = s + "\n          <beats>" + timeSignature.getNumerator() + "</beats>";
      s = s + "\n          <beat-type>" + timeSignature.getDenominator() + "</beat-type>";
      s = s + "\n        </time>";
    }
    // A clef other than G, C, F and NEUTRAL writes no clef element.
    if (withClefChange) {
      if (clef == Clef.G) {
        // G clef (TREBLE staff)
        s = s + "\n        <clef>";
        s = s + "\n          <sign>G</sign>";
        s = s + "\n          <line>2</line>";
        // Only TENOR gets the octave change, matching the constructor's lowering of tenor note
        // indexes by 7.
        if (instrument == Instrument.TENOR) {
          // Treble clef an octave lower
          s = s + "\n          <clef-octave-change>-1</clef-octave-change>";
        }
        s = s + "\n        </clef>";
      } else if (clef == Clef.C) {
        // C clef on the middle line
        s = s + "\n        <clef>";
        s = s + "\n          <sign>C</sign>";
        s = s + "\n          <line>3</line>";
        s = s + "\n        </clef>";
      } else if (clef == Clef.F) {
        // F clef (BASS staff)
        s = s + "\n        <clef>";
        s = s + "\n          <sign>F</sign>";
        s = s + "\n          <line>4</line>";
        s = s + "\n        </clef>";
      } else if (clef == Clef.NEUTRAL) {
        // NEUTRAL clef (PERCUSSION)
        s = s + "\n        <clef>";
        s = s + "\n          <sign>percussion</sign>";
        s = s + "\n          <line>2</line>";
        s = s + "\n        </clef>";
      }
    }
    // Transpose is written only where the caller asks for it, which getXmlForSingleTrackIndex does
    // on the first measure alone.
    if (includeTranspose) {
      s = s + "\n        <transpose>";
      s = s + "\n          <diatonic>" + diatonic + "</diatonic>";
      s = s + "\n          <chromatic>" + chromatic + "</chromatic>";
      s = s + "\n        </transpose>";
    }
    s = s + "\n      </attributes>";
    return s;
  }

  /**
   * Checks by identity whether the measure is the first measure of any processed track. A pick-up
   * measure found this way shows the song's main time signature.
   */
  private boolean isFirstMeasureOfTrack(Measure measure) {
    for (NoteTrack track : processedSong.getTracks()) {
      if (!track.getMeasures().isEmpty() && track.getMeasures().get(0) == measure) {
        return true;
      }
    }
    return false;
  }

  /**
   * Two-staff form of the attributes. It writes staves 2 when asked and a numbered clef per staff:
   * number 1 for the upper track and number 2 for the accompany track. Key and time follow the
   * same rules as the single-staff form.
   */
  private String getXmlForDoubleMeasureAttributes(Measure measure, Instrument instrument,
      boolean withStavesChange, boolean withClef1Change, boolean withClef2Change, Clef clef1, Clef clef2,
      boolean withKeyChange, boolean withTimeChange) {
    // Divisions - number of ticks of a quarter note
    String s;
    if (withKeyChange) {
      s = "\n      <attributes>" +
          "\n        <divisions>480</divisions>" +
          "\n        <key>" +
          "\n          <fifths>" + MusicTheoryHelper.getKeySignatureNumber(measure.getTone()) + "</fifths>" +
          "\n        </key>";
    } else {
      s = "\n      <attributes>" +
          "\n        <divisions>480</divisions>";
    }
    if (withTimeChange) {
      TimeSignature timeSignature = (song.getPickUpTimeSignature() != null && isFirstMeasureOfTrack(measure)) ?
          song.getTimeSignature() : measure.getTimeSignature();
      if (timeSignature.isUseTextIndicator()) {
        if (timeSignature.getNumerator() == 4 && timeSignature.getDenominator() == 4) {
          s = s + "\n        <time symbol=\"common\">";
        } else if (timeSignature.getNumerator() == 2 && timeSignature.getDenominator() == 2) {
          s = s + "\n        <time symbol=\"cut\">";
        } else {
          s = s + "\n        <time>";
        }
      } else {
        s = s + "\n        <time>";
      }
      s = s + "\n          <beats>" + timeSignature.getNumerator() + "</beats>";
      s = s + "\n          <beat-type>" + timeSignature.getDenominator() + "</beat-type>";
      s = s + "\n        </time>";
    }
    // The staves count is requested only on the first measure.
    if (withStavesChange) {
      s = s + "\n        <staves>2</staves>";
    }
    if (withClef1Change) {
      s = s + "\n        <clef number=\"1\">";
      if (clef1 == Clef.G) {
        // G clef (TREBLE staff)
        s = s + "\n          <sign>G</sign>";
        s = s + "\n          <line>2</line>";
      } else if (clef1 == Clef.F) {
        // F clef (BASS staff)
        s = s + "\n          <sign>F</sign>";
        s = s + "\n          <line>4</line>";
      } else if (clef1 == Clef.C) {
        // C clef on the middle line
        s = s + "\n          <sign>C</sign>";
        s = s + "\n          <line>3</line>";
      }
      s = s + "\n        </clef>";
    }
    if (withClef2Change) {
      s = s + "\n        <clef number=\"2\">";
      if (clef2 == Clef.G) {
        // G clef (TREBLE staff)
        s = s + "\n          <sign>G</sign>";
        s = s + "\n          <line>2</line>";
      } else if (clef2 == Clef.F) {
        // F clef (BASS staff)
        s = s + "\n          <sign>F</sign>";
        s = s + "\n          <line>4</line>";
      } else if (clef2 == Clef.C) {
        // C clef on the middle line
        s = s + "\n          <sign>C</sign>";
        s = s + "\n          <line>3</line>";
      }
      s = s + "\n        </clef>";
    }
    s = s + "\n      </attributes>";
    return s;
  }

  /**
   * Writes one part for one track. Each processed measure becomes a measure element holding
   * attributes, barlines, a direction and then notes. Drum tracks use the drum scan and drum note
   * writer, and every other track uses the pitched ones on staff 1.
   */
  String getXmlForSingleTrackIndex(int trackIndex, int partIndex) {
    Measure measure;
    String s = "\n  <part id=\"P" + partIndex + "\">";
    NoteTrack track = song.getTracks().get(trackIndex);
    NoteTrack processedTrack = processedSong.getTracks().get(trackIndex);
    // The drum check here picks the scan that matches the note writer chosen further down.
    TrackProcessInfo processInfo = (track.getInstrument() == Instrument.DRUM) ?
        getTrackProcessInfoForDrumset(processedTrack) :
        getTrackProcessInfo(track, processedTrack);
    boolean hasMeasureTempoChange = false;
    boolean hasToneChange = false;
    boolean hasTimeChange = false;
    boolean hasClefChange = false;

    // Transpose is included only when the song is not in concert pitch and the instrument
    // transposes by a non-zero number of semitones. The diatonic and chromatic amounts come from
    // MusicInstruments.
    boolean includeTranspose = !song.isUseConcertPitch() &&
        MusicInstruments.getTransposingSemitoneForInstrument(track.getInstrument()) != 0;
    int transposeDiatonically = MusicInstruments.getTransposingDiatonicForInstrument(track.getInstrument());
    int transposeChromatically = MusicInstruments.getTransposingSemitoneForInstrument(track.getInstrument());

    Measure prevMeasure = null;
    List<Measure> measures = processedTrack.getMeasures();
    for (int i = 0; i < measures.size(); i++) {
      // With a pick-up time signature the first measure is marked implicit; measure numbers still
      // start at 1.
      if (i == 0 && song.getPickUpTimeSignature() != null) {
        s = s + "\n    <measure number=\"" + (i + 1) + "\" implicit=\"yes\">";
      } else {
        s = s + "\n    <measure number=\"" + (i + 1) + "\">";
      }
      measure = measures.get(i);
      // The first measure always writes key, time and clef, and counts as a tempo change so that
      // its metronome mark is printed.
      if (i == 0) {
        // First measure
        hasMeasureTempoChange = true;
        s = s + getXmlForMeasureAttributes(measure, track.getInstrument(), measure.getClef(),
            true, true, true, includeTranspose, transposeDiatonically, transposeChromatically);
      } else {
        // Later measures compare with the previous one. A change in tone, time signature or clef
        // writes an attributes element with only the changed parts, while a tempo change only adds
        // a metronome direction.
        hasMeasureTempoChange = (measure.getTempo() != prevMeasure.getTempo());
        hasToneChange = (measure.getTone() != prevMeasure.getTone());
        hasTimeChange = (!measure.getTimeSignature().equals(prevMeasure.getTimeSignature()));
        hasClefChange = (measure.getClef() != prevMeasure.getClef());
        if (hasToneChange || hasTimeChange || hasClefChange) {
          s = s + getXmlForMeasureAttributes(measure, track.getInstrument(), measure.getClef(),
              hasClefChange, hasToneChange, hasTimeChange, false, 0, 0);
        }
      }

      // Checks if the measure has repeat begin / end or endings
      String repeatText = getTextForRepeatSignsAndEnding(measures, i);
      // Barlines from the repeat and ending helper come after the attributes and before the notes.
      if (repeatText != null) {
        s = s + repeatText;
      }

      // Checks if the measure has direction (segno, coda, da capo...)
      String directionText = getTextForDirection(measure, hasMeasureTempoChange);
      // The direction carries repeat words or signs, plus the metronome when hasMeasureTempoChange
      // is set.
      if (directionText != null) {
        s = s + directionText;
      }

      if (track.getInstrument() == Instrument.DRUM) {
        s = s + getTextForNoteStopsInMeasureForDrumset(measure, trackIndex, partIndex, processInfo);
      } else {
        s = s + getTextForNoteStopsInMeasure(measure, 1, processInfo, trackIndex);
      }
      s = s + "\n    </measure>";
      prevMeasure = measure;
    }

    s = s + "\n  </part>";
    return s;
  }

  /**
   * Writes a two-staff part from a track and the accompany track after it, each scanned with the
   * pitched scan. Measures run to the longer of the two tracks; where one track has run out, only
   * the other staff is written.
   */
  private String getXmlForDoubleTrackIndex(int trackIndex1, int partIndex) {
    Measure measure;
    String s = "\n  <part id=\"P" + partIndex + "\">";
    NoteTrack track1 = song.getTracks().get(trackIndex1);
    NoteTrack processedTrack1 = processedSong.getTracks().get(trackIndex1);
    NoteTrack track2 = song.getTracks().get(trackIndex1 + 1);
    NoteTrack processedTrack2 = processedSong.getTracks().get(trackIndex1 + 1);
    // Each staff gets its own scan, so markers collected on one staff are never matched against
    // notes of the other.
    TrackProcessInfo processInfo1 = getTrackProcessInfo(track1, processedTrack1);
    TrackProcessInfo processInfo2 = getTrackProcessInfo(track2, processedTrack2);
    List<Measure> measures1 = processedTrack1.getMeasures();
    List<Measure> measures2 = processedTrack2.getMeasures();
    Measure prevMeasure = null;
    Measure prevMeasure1 = null;
    Measure prevMeasure2 = null;
    boolean hasMeasureTempoChange = false;
    boolean hasToneChange = false;
    boolean hasTimeChange = false;
    boolean hasClef1Change = false;
    boolean hasClef2Change = false;
    Clef clef1;
    Clef clef2;
    short beatDivision = song.getTimeSignature().getNumOf1920ths();
    // The measure count follows the longer track, so measure numbers cover both staves.
    int maxNumberOfMeasures = Math.max(measures1.size(), measures2.size());
    for (int i = 0; i < maxNumberOfMeasures; i++) {
      if (i == 0 && song.getPickUpTimeSignature() != null) {
        s = s + "\n    <measure number=\"" + (i + 1) + "\" implicit=\"yes\">";
      } else {
        s = s + "\n    <measure number=\"" + (i + 1) + "\">";
      }
      measure = (i < measures1.size()) ? measures1.get(i) : measures2.get(i);  // Prefer the upper track's measure
      // measure1 or measure2 is null when that track has no measure at this position.
      Measure measure1 = (i < measures1.size()) ? measures1.get(i) : null;
      Measure measure2 = (i < measures2.size()) ? measures2.get(i) : null;

      // A missing staff measure falls back to G for staff 1 and F for staff 2, so the attributes
      // still name a clef for each staff.
      clef1 = (measure1 != null) ? measure1.getClef() : Clef.G;
      clef2 = (measure2 != null) ? measure2.getClef() : Clef.F;

      if (i == 0) {
        hasMeasureTempoChange = true;
        s = s + getXmlForDoubleMeasureAttributes(measure, processedTrack1.getInstrument(),
            true, true, true, clef1, clef2, true, true);
      } else {
        hasMeasureTempoChange = (measure.getTempo() != prevMeasure.getTempo());
        hasToneChange = (measure.getTone() != prevMeasure.getTone());
        // A time change is not written at the second measure when the song uses a pick-up measure.
        // Otherwise any difference from the previous shared measure counts as a change.
        hasTimeChange = !((i == 1 && song.isUsePickupMeasure())
            || measure.getTimeSignature().equals(prevMeasure.getTimeSignature()));
        // A staff's clef change needs its own measure here. Each measures list runs from index 0,
        // so prevMeasure1 and prevMeasure2 are set whenever measure1 or measure2 is.
        hasClef1Change = (measure1 != null) && (measure1.getClef() != prevMeasure1.getClef());
        hasClef2Change = (measure2 != null) && (measure2.getClef() != prevMeasure2.getClef());
        if (hasToneChange || hasTimeChange || hasClef1Change || hasClef2Change) {
          s = s + getXmlForDoubleMeasureAttributes(measure, processedTrack1.getInstrument(),
              false, hasClef1Change, hasClef2Change, clef1, clef2, hasToneChange, hasTimeChange);
        }
      }

      // Checks if the measure has repeat begin / end or endings
      String repeatText = getTextForRepeatSignsAndEnding(measures1.contains(measure) ? measures1 : measures2, i);
      // Barlines come from whichever list holds the shared measure, which is the upper track's
      // list unless that list has run out.
      if (repeatText != null) {
        s = s + repeatText;
      }

      // Checks if the measure has direction (segno, coda, da capo...)
      String directionText = getTextForDirection(measure, hasMeasureTempoChange);
      if (directionText != null) {
        s = s + directionText;
      }

      // Upper staff notes use staff 1 with the upper track's scan and lyric lines.
      if (i < measures1.size()) {
        s = s + getTextForNoteStopsInMeasure(measures1.get(i), 1, processInfo1, trackIndex1);
      }
      // Back up to write the lower staff of the same measure
      if (i < measures2.size()) {
        // The lower staff goes back to the start of the measure by backing up one full measure
        // of this measure's time signature. The amount does not depend on what the upper staff actually wrote.
        s = s + "\n      <backup><duration>" + measure.getTimeSignature().getNumOf1920ths() + "</duration></backup>";
        // Lower staff notes use staff 2 with the accompany track's scan and lyric lines, through
        // trackIndex1 + 1.
        s = s + getTextForNoteStopsInMeasure(measures2.get(i), 2, processInfo2, trackIndex1 + 1);
      }

      s = s + "\n    </measure>";

      // All three previous measures advance together, so the next pass compares each staff with
      // its own last measure.
      prevMeasure = measure;
      prevMeasure1 = measure1;
      prevMeasure2 = measure2;
    }

    s = s + "\n  </part>";
    return s;
  }

  /**
   * Writes a harmony element for a chord symbol: root step and alter, kind from
   * getChordTypeAsString, and an optional bass.
   */
  private String getXmlForChord(Chord chord) {
    String s;
    s = "\n      <harmony>";
    s = s + "\n        <root>";
    s = s + "\n          <root-step>" + chord.getRootName() + "</root-step>";
    if (chord.getRootAccidental() != Accidental.NONE) {
      // SHARP maps to an alter of 1 and any other non-NONE accidental to -1, for root and bass
      // alike.
      s = s + "\n          <root-alter>" + ((chord.getRootAccidental() == Accidental.SHARP) ? "1" : "-1") + "</root-alter>";
    }
    s = s + "\n        </root>";
    s = s + "\n        <kind>" + chord.getChordTypeAsString() + "</kind>";
    // The bass element is written only for a non-empty bass name.
    if (chord.getBassName() != null && chord.getBassName().length() > 0) {
      s = s + "\n        <bass>";
      s = s + "\n          <bass-step>" + chord.getBassName() + "</bass-step>";
      if (chord.getBassAccidental() != Accidental.NONE) {
         s = s + "\n          <bass-alter>" + ((chord.getBassAccidental() == Accidental.SHARP) ? "1" : "-1") + "</bass-alter>";
      }
      s = s + "\n        </bass>";
    }
    s = s + "\n      </harmony>";
    return s;
  }
}
