/*
 * Plans a multi-file WAV export of a score. The constructor builds ordered ExportEntry records for
 * staves, an optional accompaniment, audio tracks and then MIDI tracks, and prefixes each name
 * with a running two-digit counter. What each entry covers is held in index sets whose meaning
 * depends on its kind. The static helpers clean file names and delete a directory tree.
 */
package app.export;

import app.model.InstrumentTables;
import app.model.Score;
import app.model.Staff;
import app.model.Track;
import app.model.Track2;

import com.sc.scorecreator.render.helper.SongPlayer64;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class StemExporter {
  public final ArrayList<ExportEntry> entries;
  public final Score song;
  public volatile boolean cancelled;
  public volatile SongPlayer64 player;

  public StemExporter(Score song, String accompanimentName) {
    super();
    this.song = song;
    ArrayList entries = new ArrayList();
    Set no = Collections.emptySet();
    int counter = 1;
    ArrayList tracks = song.tracks;
    int i = 0;
    for (; i < tracks.size(); ++i) {
      Staff track = (Staff) tracks.get(i);
      // An accented staff gets no entry of its own and is folded into the entry for the staff
      // before it, so an accented first staff is in no entry. Example: staves [A, B accented, C]
      // give 01 A with {1, 2} and 02 C with {3}.
      if (!track.accented) {
        Set incl = new HashSet();
        incl.add(i + 1);
        if (i + 1 < tracks.size() && ((Staff) tracks.get(i + 1)).accented) {
          incl.add(i + 2);
        }
        ExportEntry entry = new ExportEntry();
        entry.fileName = String.format(Locale.US, "%02d %s.wav", counter, StemExporter.sanitizeFileName(InstrumentTables.getShortName(track.instrument)));
        entry.includedTracks = incl;
        entry.excludedTracks = no;
        entries.add(entry);
        ++counter;
      }
    }
    // Added only when both score checks pass; its single index, tracks.size() + 1, is one past the
    // last 1-based staff number.
    if (song.hasNotesWithoutChord() && song.needsAccompanimentTrack()) {
      ExportEntry entry = new ExportEntry();
      entry.fileName = String.format(Locale.US, "%02d %s.wav", counter, StemExporter.sanitizeFileName(accompanimentName));
      entry.includedTracks = Collections.singleton(tracks.size() + 1);
      entry.excludedTracks = no;
      entries.add(entry);
      ++counter;
    }
    List audioTracks = song.audioTracks;
    int j = 0;
    while (j < audioTracks.size()) {
      ExportEntry entry = new ExportEntry();
      entry.fileName = String.format(Locale.US, "%02d %s.wav", counter, StemExporter.sanitizeFileName(((Track2) audioTracks.get(j)).name));
      // Audio stems leave the include set empty and put the 0-based audio index j in the exclude
      // set instead.
      entry.includedTracks = no;
      entry.excludedTracks = Collections.singleton(j);
      entries.add(entry);
      ++counter;
      ++j;
    }
    List midiTracks = song.midiTracks;
    int k = 0;
    while (k < midiTracks.size()) {
      ExportEntry entry = new ExportEntry();
      entry.fileName = String.format(Locale.US, "%02d %s.wav", counter, StemExporter.sanitizeFileName(((Track) midiTracks.get(k)).name));
      boolean mono = SongPlayer64.monoOutput;
      // MIDI stems are addressed as k + 200, so the first MIDI track is 200.
      entry.includedTracks = Collections.singleton(k + 200);
      entry.excludedTracks = no;
      entries.add(entry);
      ++k;
      ++counter;
    }
    // Give repeated file names (case-insensitive) a numbered suffix
    Set usedLower = new HashSet();
    for (Iterator it = entries.iterator(); it.hasNext(); ) {
      ExportEntry entry = (ExportEntry) it.next();
      if (usedLower.contains(entry.fileName.toLowerCase(Locale.ROOT))) {
        String name = entry.fileName;
        // Cuts the last four characters, which are the .wav that every name above ends with, and
        // passes the number of names seen so far for the suffix.
        entry.fileName = v4.TextBuilder.concat(usedLower.size(), name.substring(0, name.length() - 4), " (", ").wav");
      }
      usedLower.add(entry.fileName.toLowerCase(Locale.ROOT));
    }
    this.entries = entries;
  }

  /**
   * Deletes children before their parent, because a non-empty directory cannot be removed.
   * listFiles returns null for a plain file or an I/O error, which stops the recursion, and the
   * result of delete is ignored.
   */
  public static void deleteRecursively(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        StemExporter.deleteRecursively(c);
      }
    }
    f.delete();
  }

  /**
   * Replaces each of / \ : * ? " < > | with a space and trims; a null name, or one left empty,
   * becomes Stem. Example: " a/b: " becomes "a b".
   */
  public static String sanitizeFileName(String name) {
    if (name == null) {
      name = "";
    } else {
      name = name.replaceAll("[/\\\\:*?\"<>|]", " ").trim();
    }
    if (name.length() > 0) {
      return name;
    }
    return "Stem";
  }
}
