/*
 * Runs one deferred action on b, chosen by the integer a. Most values show a message, refresh a
 * list or label, or lay out a screen again at its current size. Two values drive repeating loops
 * through the objects they receive. Value 18 sends the recorded notes that are due to synth
 * channel 14 and posts its own tick again 20 ms later. Value 19 plays one metronome beat, updates
 * the recording panel and schedules the next beat from a fixed start time. Each loop ends by
 * itself once its playing or running flag is false, since it then posts nothing.
 */
package androidx.lifecycle

import android.content.Context
import android.content.res.Configuration
import android.media.AudioTrack
import android.os.SystemClock
import android.os.VibrationEffect
import android.util.Log
import android.widget.Toast

import com.sc.scorecreator.ExportActivity
import com.sc.scorecreator.MixingCourseActivity
import com.sc.scorecreator.R
import com.sc.scorecreator.render.helper.AudioEngine

import java.util.Locale

import app.bounce.BounceStaffDialog
import app.dialog.HelpCardDialog
import app.midi.MidiDeviceManager
import app.model.DispatchAdapter
import app.notes.CueMode
import app.notes.Metronome
import app.notes.MidiEvent
import app.notes.RecordedNotesPlayer
import app.score.AccompanimentSectionsDialog
import app.score.AudioInputDialog
import app.score.AudioRecordingDialog
import app.score.AutomationDialog
import app.score.DrumGridDialog
import app.score.EditSectionsDialog
import app.score.InsertMeasuresDialog
import app.score.LockLyricsDialog
import app.score.MidiRollDialog
import app.score.SongListAdapter
import app.ui3.AppSettings

/**
 * Runnable that performs one of several deferred actions on [b], selected by [a]: the MIDI device
 * toast, song list and calibration messages, the player and metronome ticks, and the relayout of
 * a screen or dialog after its size changed.
 */
class e0_2(@JvmField val b: Any, @JvmField val a: Int) : Runnable {

    /**
     * Each branch casts b to the type that the matching value of a was built with; any other value
     * of a falls through to the MIDI roll dialog.
     */
    override fun run () {
        // A value of a whose type does not match b fails with a ClassCastException in the cast.
        when (a) {
            2 -> {
                // These are the names collected since the last toast; when none are pending,
                // nothing is shown.
                val names = (b as MidiDeviceManager).deviceNames
                if (!names.isEmpty()) {
                    val appContext = AppSettings.appContext
                    val language = AppSettings.appDisplayLanguageCode
                    val context: Context
                    if (language != null && !language.isEmpty()) {
                        // The resource configuration is copied before its locale changes, so the
                        // app's own configuration stays as it is and only the derived context
                        // resolves strings in the chosen language.
                        val configuration = Configuration(appContext.resources.configuration)
                        configuration.setLocale(Locale(language))
                        context = appContext.createConfigurationContext(configuration)
                    } else {
                        context = appContext
                    }
                    // Device names are joined with a comma and a space, so A and B become "A, B".
                    val string = context.getString(R.string.midi_device_connected, names.joinToString(", "))
                    // Clearing the list means the next run reports only devices added after this
                    // toast.
                    names.clear()
                    Toast.makeText(appContext.applicationContext, string, Toast.LENGTH_SHORT).show()
                }
            }
            6 -> ((b as DispatchAdapter).value as SongListAdapter).notifyDataSetChanged()
            7 -> ((b as DispatchAdapter).value as AudioInputDialog).calibrateNoteView.setText(R.string.audio_input_calibrate_speaker)
            10 -> {
                val dialog = b as HelpCardDialog
                dialog.measureContent()
                dialog.adjustSize()
            }
            15 -> {
                val activity = b as ExportActivity
                activity.measureHelpContent()
                activity.resizeHelpDialog()
            }
            17 -> (b as MixingCourseActivity).updateSidePadding()
            18 -> {
                val self = b as RecordedNotesPlayer
                // When playing is false nothing is reposted, so the 20 ms tick chain ends here.
                if (self.playing) {
                    // The synth is restarted when it is not running or has been reset since this
                    // player last set up channel 14. startSynth is called only in that case, and
                    // the instrument and resetCount are updated only when it succeeds. A failed
                    // start is therefore retried on the next tick, while events still go out.
                    if ((!AudioEngine.isRunning() || self.resetCount != AudioEngine.synthResets()) && AudioEngine.startSynth()) {
                        AudioEngine.setChannelInstrument(14, self.program, self.isDrum, self.instrument)
                        self.resetCount = AudioEngine.synthResets()
                    }
                    // The position is in ticks. For example, 3000 ms elapsed at 0.00125 s a tick
                    // gives 2400.
                    val position = (SystemClock.uptimeMillis() - self.startTime) / 1000.0 / self.secondsPerTick
                    // index persists between ticks, so each event is sent once. With events at
                    // ticks 0, 1200 and 2400 and position 2400, a run starting at index 0 sends
                    // all three and leaves index at 3.
                    while (self.index < self.events.size && (self.events[self.index] as MidiEvent).tick <= position) {
                        val event = self.events[self.index++] as MidiEvent
                        if (event.isNoteOn) {
                            AudioEngine.synthNoteOn(14, event.pitch, event.velocity)
                        } else {
                            AudioEngine.synthNoteOff(14, event.pitch)
                        }
                    }
                    val listener = self.listener
                    // The listener gets seconds, clamped at maxTick: position 2500 with maxTick
                    // 2400 and 0.00125 s a tick reports 3.0.
                    listener?.onTick(Math.min(position, self.maxTick.toDouble()) * self.secondsPerTick)
                    // Playback ends only when every event has fired and the position has reached
                    // the last tick. Otherwise the next tick comes 20 ms later.
                    if (self.index >= self.events.size && position >= self.maxTick) {
                        self.stopPlayback()
                        // The listener is read again after stopPlayback, so onStop goes to
                        // whichever listener is set once playback has stopped.
                        val finishedListener = self.listener
                        finishedListener?.onStop()
                    } else {
                        self.uiHandler.postDelayed(self.tickRunnable, 20L)
                    }
                }
            }
            19 -> {
                val track = b as Metronome
                // When running is false no beat is posted, which ends the beat chain.
                if (track.running) {
                    val nanoTime: Long = System.nanoTime()
                    val beatsPerMeasure = track.beatsPerBar
                    // countIn is in measures, so a count-in of 1 measure with 4 beats a bar gives
                    // 4 count-in beats.
                    val countIn = track.countIn * beatsPerMeasure
                    val tick = track.beatCount
                    val inCountIn = tick < countIn
                    // Beats are counted from the start of the count-in, then again from the first
                    // recorded beat. With 4 count-in beats and 4 beats a bar, beatCount 2 is row 2
                    // of count-in measure 0, and beatCount 5 is row 1 of recorded measure 0.
                    val nextClickRow: Int = (if (inCountIn) tick else tick - countIn) % beatsPerMeasure
                    val currentMeasure: Int = if (inCountIn) tick / beatsPerMeasure else (tick - countIn) / beatsPerMeasure
                    // Only the first beat after the count-in stores firstBeatTime, in seconds on
                    // the recorder's timeline; with no recorder, firstBeatTime keeps its old
                    // value.
                    if (tick == countIn) {
                        val recorder = track.recorder
                        if (recorder != null) {
                            val startPosition: Double
                            if (recorder.running) {
                                val frames = recorder.framePos.toDouble()
                                val elapsed = (nanoTime - recorder.frameTime).toDouble()
                                val rate = recorder.sampleRate.toDouble()
                                // The time is extrapolated from the last frame position: framePos
                                // 48000 at 48000 Hz plus 0.5e9 ns since frameTime gives (24000 +
                                // 48000) / 48000 = 1.5 s.
                                startPosition = (elapsed * rate / 1E9 + frames) / rate
                            } else {
                                // A recorder that has not started yields -1.0. One that has
                                // started but is not running counts from startSamples plus the
                                // time since startTime.
                                startPosition = if (!recorder.started) {
                                    -1.0
                                } else {
                                    recorder.startSamples.toDouble() / recorder.sampleRate + (nanoTime - recorder.startTime) / 1E9
                                }
                            }
                            track.firstBeatTime = startPosition
                        }
                    }
                    if (track.mode == CueMode.CLICK) {
                        val recorder = track.recorder
                        if (recorder != null) {
                            val click: AudioTrack? = recorder.clickTrack
                            if (click != null) {
                                try {
                                    // Stopping the click and reloading its static data rewinds it,
                                    // so each beat plays it from the start. A track in a bad state
                                    // is only logged, and the beat goes on.
                                    click.stop()
                                    click.reloadStaticData()
                                    click.play()
                                } catch (e: IllegalStateException) {
                                    Log.w("AudioRecorder", "cannot play the click", e)
                                }
                            }
                        }
                    }
                    val listener = track.audioOutput
                    if (listener != null) {
                        val panel = listener.value as AudioRecordingDialog
                        if (panel.state == 2) {
                            panel.highlightBeat(nextClickRow)
                            val vibrator = panel.vibrator
                            if (vibrator != null) {
                                // The first beat of a bar vibrates longer and stronger, 40 ms at
                                // 200 against 25 ms at 120. A failing vibrate call is ignored, so
                                // the beat chain is not broken.
                                val duration = if (nextClickRow == 0) 40L else 25L
                                val amplitude = if (nextClickRow == 0) 200 else 120
                                try {
                                    vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude))
                                } catch (e: RuntimeException) {
                                }
                            }
                            if (inCountIn) {
                                val childCount: Int = panel.beatDots.childCount
                                // This counts down through the count-in: with 4 beat dots, rows 0
                                // to 3 show 4, 3, 2 and 1, and never less than 1.
                                panel.statusMain.text = Math.max(1, childCount - nextClickRow).toString()
                                panel.statusDetail.text = panel.countInLabel(currentMeasure)
                            } else {
                                // beatIndex is the 1-based measure number shown to the user.
                                panel.beatIndex = currentMeasure + 1
                                panel.statusMain.text = panel.activity.getString(R.string.record_audio_recording)
                                var s: String = String.format(panel.activity.getString(R.string.record_audio_measure_n), panel.beatIndex)
                                // The too-soft warning starts with the second recorded measure and
                                // appears when the recorder's peakLevel is below the amplitude
                                // from buildSettings.
                                if (currentMeasure >= 1) {
                                    val recorder = panel.recorder
                                    if (recorder != null && recorder.peakLevel < panel.buildSettings().amplitude) {
                                        s = s + "\n" + panel.activity.getString(R.string.record_audio_too_soft)
                                    }
                                }
                                panel.statusDetail.text = s
                                // In OFF mode, the beat highlight set above is cleared again from
                                // the second recorded measure on.
                                if (track.mode == CueMode.OFF && currentMeasure >= 1) {
                                    panel.highlightBeat(-1)
                                }
                            }
                        }
                    }
                    // beatCount is incremented before scheduling, so count is the index of the
                    // beat being scheduled.
                    val count = ++track.beatCount
                    // Each tick is scheduled from nextBeatTime, the first beat, rather than from the previous tick, so
                    // delays do not add up. For example, at tempo 120 with beatUnit 4 a tick is 60
                    // / 120 * 4 / 4 s = 500 ms, so count 3 is due at nextBeatTime + 1500.
                    track.uiHandler.postAtTime(track.beatRunnable, Math.round(60.0 / track.bpm * 4.0 / track.beatUnit * count * 1000.0) + track.nextBeatTime)
                }
            }
            20 -> {
                val dialog = b as AccompanimentSectionsDialog
                // The current width is applied again, which lays the dialog out at its present
                // size.
                dialog.setWidthDp(dialog.widthDp)
            }
            21 -> {
                val panel = b as AudioRecordingDialog
                // The panel is laid out again with its current height and expanded state.
                panel.layoutPanel(panel.panelHeight, panel.expanded)
            }
            22 -> {
                val dialog = b as AutomationDialog
                dialog.setWidthDp(dialog.widthDp)
            }
            23 -> {
                val dialog = b as BounceStaffDialog
                dialog.setWidthDp(dialog.widthDp)
            }
            24 -> {
                val dialog = b as app.score.ConvertAccompanimentDialog
                dialog.setWidthDp(dialog.widthDp)
            }
            25 -> (b as DrumGridDialog).resizeToFit()
            26 -> {
                val dialog = b as EditSectionsDialog
                dialog.applyLayout(dialog.widthDp, dialog.vertical)
            }
            27 -> {
                val dialog = b as InsertMeasuresDialog
                dialog.updateLayout(dialog.widthDp, dialog.titleVisible)
            }
            28 -> {
                val dialog = b as LockLyricsDialog
                dialog.setWidthDp(dialog.locked)
            }
            else -> (b as MidiRollDialog).updateWidth()
        }
    }
}
