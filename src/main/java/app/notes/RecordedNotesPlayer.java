/*
 * Turns a list of Note objects into MIDI events on synth channel 14, then steps through them from
 * the main-thread Handler. configureSynth sets the program, drum flag and sample that
 * startPlayback passes to the engine. startPlayback first stops any current run, then builds and
 * sorts the events and resets index, timing and the playing flag before posting the runnable.
 * stopPlayback cancels the posted runnable and sends note-off to every pitch.
 */
package app.notes;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.e0_2;

import app.model.Instrument;
import app.model.KitPreset;
import app.model.ModelComparator;
import app.model.Track;

import com.sc.scorecreator.render.helper.AudioEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Plays recorded notes on the synthesizer, timed by the UI thread handler.
public final class RecordedNotesPlayer {

  public final Handler uiHandler = new Handler(Looper.getMainLooper());
  public final e0_2 tickRunnable = new e0_2(this, 18);

  public ArrayList events;
  public int index, maxTick;
  public double secondsPerTick;
  public long startTime;
  public boolean playing;
  public PlaybackListener listener;

  public KitPreset instrument;
  public int program;

  public boolean isDrum;
  public int resetCount;

  public boolean startPlayback(List notes, double bpm) {
    stopPlayback();
    if (notes.isEmpty()) {
      return false;
    }
    if (!AudioEngine.startSynth()) {
      Log.w("RecordedNotesPlayer", "the synthesizer cannot start");
      return false;
    }
    // Applies the program, drum flag and sample from configureSynth to channel 14.
    AudioEngine.setChannelInstrument(14, program, isDrum, instrument);
    resetCount = AudioEngine.synthResets();

    ArrayList evs = new ArrayList();
    maxTick = 0;
    for (Note n : (List<Note>) notes) {
      MidiEvent on = new MidiEvent();
      on.tick = n.tick;
      on.pitch = n.pitch;
      // Velocity is clamped to 1..127, so a note with velocity 0 still sounds.
      on.velocity = Math.max(1, Math.min(127, n.velocity));
      on.isNoteOn = true;
      MidiEvent off = new MidiEvent();
      off.tick = n.endTick();
      off.pitch = n.pitch;
      off.isNoteOn = false;

      evs.add(on);
      // Drum tracks get only note-on events, but their off tick still counts toward maxTick.
      if (!isDrum) {
        evs.add(off);
      }
      maxTick = Math.max(maxTick, off.tick);
    }
    Collections.sort(evs, new ModelComparator(22));
    events = evs;
    index = 0;
    // With 480 ticks per beat, 120 bpm gives 60 / 120 / 480 ≈ 0.00104 s per tick; a non-positive
    // bpm falls back to 100.
    secondsPerTick = 60.0 / ((bpm > 0) ? bpm : 100.0) / 480.0;
    startTime = SystemClock.uptimeMillis();
    playing = true;
    uiHandler.post(tickRunnable);
    return true;
  }

  public void stopPlayback() {
    if (!playing) {
      return;
    }
    playing = false;
    uiHandler.removeCallbacks(tickRunnable);
    try {
      // The loop is skipped for drums; otherwise note-off goes to all 128 pitches. An
      // UnsatisfiedLinkError from the native engine is swallowed.
      for (int p = 0; p < 128 && !isDrum; p++) {
        AudioEngine.synthNoteOff(14, p);
      }
    } catch (UnsatisfiedLinkError ignored) {
    }
    events = null;
  }


  public void configureSynth(Track track) {
    isDrum = track.instrument == Instrument.DRUM;
    // The track's program number is lowered by one before use.
    program = track.getProgram() - 1;
    instrument =
            track.findSample();
  }

}
