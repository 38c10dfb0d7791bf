package app.ui3;

import app.edit.undo.ListConsumer;

import app.model.Measure;
import app.model.Chord;
import app.model.ChordSymbol;
import app.model.Clip;
import app.model.Cursor2;
import app.model.KeySignature;
import music.Localization;
import app.model.RhythmArranger;
import app.model.Score;
import app.model.SongSettings;
import app.model.Staff;
import app.model.Track;

import app.util.ListUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The two constructors put different types into source and extra: a Score and SongSettings for
 * buildScore, or an audio path and Clip for populate. Calling the other method throws
 * ClassCastException.
 */
public final class ScoreBuilder implements ScoreSource, ListConsumer
{
   public final Serializable source;
   public final Object extra;
   public final boolean append;
   public final int index;

   public ScoreBuilder(final Score score, final SongSettings settings, final boolean append, final int index)
   {
      this.source = score;
      this.extra = settings;
      this.append = append;
      this.index = index;
   }

   public ScoreBuilder(final boolean append, final int index, final String audioPath, final Clip buffer)
   {
      this.append = append;
      this.index = index;
      this.source = audioPath;
      this.extra = buffer;
   }

   @Override
   public void populate(final ArrayList tracks)
   {
      final String source = (String)this.source;
      final Clip extra = (Clip)this.extra;
      Track track;
      // If append is set or index is past the end, a new track named after the audio path takes
      // the clip.
      if (append == false && index < tracks.size())
      {
         track = (Track)tracks.get(index);
         track.clips.add(extra);
         track.sortEvents();
      }
      else
      {
         // Create a new track to hold the clip
         track = new Track(source);
         tracks.add(track);
         track.clips.add(extra);
         track.sortEvents();
      }
   }

   @Override
   public Score buildScore()
   {
      final Score target = (Score)this.source;
      final SongSettings settings = (SongSettings)this.extra;
      // Work on a copy of the score
      final Score score = new Score(target);
      // Remove the split tracks
      final ArrayList<Staff> split = score.getSplitTracks();
      score.tracks.removeAll(split);
      // Clear the saved accompaniment as well
      score.accompaniment = null;
      // Keep a copy of the remaining tracks
      score.altTracks = new ArrayList<>(score.tracks);
      // Clear the lyric lines of every track
      for (final Staff s : score.tracks) s.lyricLines = new ArrayList<>();
      // Nothing to arrange without tracks
      if (score.tracks.size() == 0) return score;

      // The first track's bars decide how many bars are kept and where generated chords go.
      final Staff reference = score.tracks.get(0);
      // This is the longest track's bar count; it limits the fallback search across all tracks.
      int barCount = 0; for (final Staff s : score.tracks) barCount = Math.max(barCount, s.bars.size());
      // Find the first bar of the first track with pitched notes
      boolean multipleVoice = score.hasPickup();
      int firstBar = 0;
      for (firstBar = 0; firstBar < reference.bars.size(); ++firstBar)
         if (RhythmArranger.hasPitchedNotes(reference.bars.get(firstBar))) break;
      // -1 means no bar of the first track has pitched notes.
      if (firstBar >= reference.bars.size()) firstBar = -1;
      // Check whether any track has a non-empty bar
      boolean notPercussive = false;
      for (final Staff s : score.tracks)
         for (final Measure b : s.bars)
            if (b.isEmpty() == false) notPercussive = true;
      // Otherwise fall back to the first non-empty bar of any track
      if (firstBar >= 0 || notPercussive == false)
      { }
      else for (int i = 0; i < barCount && firstBar < 0; ++i)
         for (final Staff s : score.tracks)
         {
            // Tracks can be shorter than barCount.
            if (i >= s.bars.size()) continue;
            if (s.bars.get(i).isEmpty() == false) { firstBar = i; break; }
         }
      // Still nothing found: start at the first bar, or the second one
      // when the score starts with a pickup measure
      if (firstBar < 0) firstBar = multipleVoice && barCount > 1 ? 1 : 0;
      // Take up to 8 bars, stopping once at least 2 bars last 10 seconds
      // or more; a bar lasts (time signature / beat display) * 60 / tempo
      float arrangementLength = 0;
      int actualHits = 0;
      for (int i = firstBar; i < reference.bars.size() && actualHits < 8; ++i)
      {
         final Measure bar = reference.bars.get(i);
         final short baseBeats = bar.getBeatDisplay().getNumerator();
         // Example: time signature beats 6 and beat display beats 3 give a multiplier of 2; at
         // tempo 120 that bar adds 60*2/120 = 1 s.
         final float multiplier = (baseBeats > 0 ? ((float)(bar.timeSignature.getNumerator()) / baseBeats) : 1.0f);
         // A positive bar width overrides the score tempo for that bar. Math.max(1, tempo) below
         // prevents division by zero.
         final short tempo = bar.width > 0 ? bar.width : score.tempo;
         arrangementLength += 60 * multiplier / Math.max(1, tempo);
         ++actualHits;
         // At 1 s per bar the 8-bar cap is reached first. At 6 s per bar the loop stops after 2
         // bars (12 s).
         if (actualHits >= 2 && arrangementLength >= 10) break;
      }
      // firstBar can exceed the first track's bar count, leaving actualHits at 0. The outer max
      // still keeps one bar.
      final int BAR_COUNT = Math.max(1, notPercussive ? actualHits : Math.min(4, Math.max(1, reference.bars.size() - firstBar)));
      // Keep only those bars in every track
      for (final Staff s : score.tracks)
      {
         final ArrayList<Measure> bars = new ArrayList<>();
         // Shorter tracks keep fewer bars; empty tracks get no padding.
         for (int i = firstBar; i < (firstBar + BAR_COUNT) && i < s.bars.size(); ++i)
            bars.add(s.bars.get(i));
         // Without notes, pad to four bars with empty copies of the last bar
         while (notPercussive == false && bars.size() > 0 && bars.size() < 4)
         {
            // Create a clone of the last measure of the group
            final Measure clone = new Measure((Measure)ListUtils.getFromEnd(bars, 1));
            // The clone keeps the bar settings but has no notes, auxiliary notes or ornaments.
            clone.notes.clear(); clone.auxNotes.clear();
            clone.ornaments = null;
            bars.add(clone);
         }
         // Clear repeat marks and reset beats and beat unit to 1
         for (final Measure bar : bars)
         {
            bar.repeatStart = bar.repeatEnd = false;
            bar.beats = bar.beatUnit = 1;
         }
         // The list is replaced in place. reference is the first track, so its bar 0 is now the
         // former firstBar.
         s.bars.clear(); s.bars.addAll(bars);
      }
      // Take tempo, key and time signature from the first remaining bar
      if (reference.bars.size() > 0)
      {
         final Measure bar = reference.bars.get(0);
         score.tempo = bar.width > 0 ? bar.width : score.tempo;
         score.accidentals = bar.getAccidentals();
         score.timeSignature = bar.timeSignature;
      }
      // A score that no longer starts at its first bar has no pickup measure
      if (firstBar > 0)
      {
         score.usePickupMeasure = false;
         score.pickupTimeSignature = null;
      }
      // If no bar has notes, fill in a generic four-chord progression
      if (notPercussive == false)
      {
         // Both arrays repeat every four bars: bar 4 uses entry 0 again.
         final int[] chordDegrees  = new int[]{ 0, 5, 3, 4 };
         final int[] chordPositions =new int[]{ 1, 2, 1, 1 };
         for (int i = 0; i < reference.bars.size(); ++i)
         {
            final Measure bar = reference.bars.get(i);
            final int scaleDegree     = chordDegrees[i % chordDegrees.length];
            final int beatsPerMeasure = chordPositions[i % chordPositions.length];
            // Derive the tonal center from the bar's key signature
            final KeySignature key = bar.getAccidentals();
            final int keyDegree = Localization.getKeyCircleDegree(key);
            final ChordSymbol chord = Localization.buildNoteFromChord(
               Localization.createChordVariant(scaleDegree, 0, beatsPerMeasure, 0, false, 0), keyDegree, false, key);
            chord.halfBeatIndex = 0;
            final ArrayList<ChordSymbol> ornaments = new ArrayList<>();
            ornaments.add(chord);
            bar.ornaments = ornaments;
         }
      }
      else if (append == true)
      {
         // Place the generated chord markers on the bars of the first track
         final ArrayList<Cursor2> chordMarkers =
            Localization.buildAccompanimentTrack(score, index, false);
         for (final Cursor2 marker : chordMarkers)
         {
            // marker.startIndex must fall within the trimmed bars of the first track, or get
            // throws.
            final Measure bar = reference.bars.get(marker.startIndex);
            final ChordSymbol chord = marker.anchor;
            // Seek to the corresponding note in the first track
            final int markupBackward_MAX_DELTA = marker.endIndex * 240;
            int ticks = 0;
            boolean placedOnNote = false;
            for (final Chord note : bar.notes)
            {
               if (note.grace) continue;
               // Attach the chord to the note starting at the marker
               if (ticks == markupBackward_MAX_DELTA)
               {
                  final ChordSymbol copy = new ChordSymbol(chord);
                  copy.halfBeatIndex = -1; note.extras = copy;
                  placedOnNote = true;
                  break;
               }
               else if (ticks > markupBackward_MAX_DELTA) break;
               else ticks += note.getDurationTicks();
            }
            // A bar without notes takes the chord on its first auxiliary note
            if (placedOnNote == false && marker.endIndex == 0 &&
               bar.notes.isEmpty() && bar.auxNotes != null && bar.auxNotes.isEmpty() == false)
            {
               final ChordSymbol copy = new ChordSymbol(chord);
               copy.halfBeatIndex = -1; bar.auxNotes.get(0).extras = copy;
               placedOnNote = true;
            }
            // Otherwise keep it as an ornament of the bar
            if (placedOnNote == false)
            {
               final ChordSymbol copy = new ChordSymbol(chord);
               // A chord that has no note keeps endIndex as its position in the bar.
               copy.halfBeatIndex = marker.endIndex;
               if (bar.ornaments == null) bar.ornaments = new ArrayList<>();
               bar.ornaments.add(copy);
            }
         }
      }
      // Add the generated accompaniment tracks
      score.tracks.addAll(RhythmArranger.buildTracks(score, settings));
      // Store a copy of the accompaniment settings
      score.accompaniment = new SongSettings(settings);
      return score;
   }
}
