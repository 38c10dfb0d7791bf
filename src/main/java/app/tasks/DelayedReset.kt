package app.tasks

import android.content.Intent
import android.content.IntentSender
import android.media.MediaPlayer
import android.view.View
import android.widget.ProgressBar

import app.audio.AccompanimentStyle
import app.audio.AppState
import app.audio.PresetApplier
import app.ui3.PreviewCompletionListener
import app.audio.ScheduledStep
import app.ui3.SynthState
import app.common.IndexedRunnable
import app.export.MidiWriter
import app.score.DrumPadView
import app.score.StepperPanel
import app.settings.UserSettings
import app.model.KitPreset

import callbacks.CallbackEntry
import contracts.SyncResult
import results.ResultRegistry

import com.sc.scorecreator.SongEditingActivity
import com.sc.scorecreator.render.helper.AccompanimentPreviewPlayer
import com.sc.scorecreator.render.helper.SongPlayer64

import java.io.File
import java.io.FileOutputStream

import kotlin.math.max
import kotlin.math.min

/**
 * Runnable shared by several deferred actions; [kind] selects the action that runs.
 */
class DelayedReset(val runnable: Any?, val note: Int, val argument: Any?, val kind: Int) : Runnable {

    /**
     * Same fields as the primary constructor, with note and argument swapped, so call sites can
     * pass the argument before the note. Kind 8 reposts itself through this form.
     */
    constructor(runnable: Any?, argument: Any?, note: Int, kind: Int) : this(runnable, note, argument, kind)

    /**
     * Each kind fixes the types of runnable and argument. Pairing a kind with other types fails
     * with ClassCastException when the runnable runs, not when it is built.
     */
    override fun run() {
        when (kind) {
            0 -> (runnable as CallbackInfo).receiver.deliver(note, argument)
            1 -> {
                val registry = runnable as ResultRegistry
                val result = (argument as SyncResult).value
                // Here note is the request code. A code with no key drops the result without any
                // callback.
                val key = registry.requestKeys.get(note) as String?
                if (key != null) {
                    val entry = registry.keyCallbacks.get(key) as CallbackEntry?
                    val callback = entry?.callback
                    // Without a callback the result is parked in parsedResults, and any older
                    // pending entry for the key is cleared first.
                    if (callback == null) {
                        // No callback registered yet: keep the result until one is.
                        registry.pendingResults.remove(key)
                        registry.parsedResults.put(key, result)
                    } else {
                        // remove() returns true only once per launch, so a callback gets at most
                        // one result. A key that was not launched drops the result.
                        if (registry.launchedKeys.remove(key)) {
                            callback.onResult(result)
                        }
                    }
                }
            }

            // A failed IntentSender launch is reported as result code 0, with the exception
            // attached in the extra for the contract to read.
            2 -> (runnable as ResultRegistry).dispatchResult(
                note,
                0,
                Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", argument as IntentSender.SendIntentException)
            )

            // Writes the style as MIDI, converts it to WAV, then posts kind 4 with the same idx to
            // the handler. Any failure posts IndexedRunnable instead.
            3 -> {
                val preview =
                    runnable as AccompanimentPreviewPlayer
                val track = argument as AccompanimentStyle
                val idx = note
                val h = preview.handler
                val dir = preview.previewDir
                try {
                    val sequenceSlot = track.toSong()
                    if (!dir.exists()) dir.mkdirs()
                    val midiFile = File(dir, "preview$idx.mid")
                    val wavFile = File(dir, "preview$idx.wav")
                    val render = ArrayList<Byte>()
                    val writer = MidiWriter(sequenceSlot, render)
                    writer.write()
                    // MidiWriter fills a boxed list, so it is copied into a primitive array before
                    // writing.
                    val midiBytes = ByteArray(render.size)
                    for (i in render.indices) midiBytes[i] = render[i]
                    FileOutputStream(midiFile).use { out -> out.write(midiBytes) }
                    SynthState.ensureInitialized()
                    preview.midiToWav(midiFile.path, wavFile.path, AppState.soundFont(), writer.tempo, 0)
                    // The MIDI file only feeds the conversion. The WAV file is kept for kind 4.
                    midiFile.delete()
                    h.post(DelayedReset(preview, idx, wavFile, 4))
                } catch (e: Exception) {
                    e.printStackTrace()
                    h.post(IndexedRunnable(note, 1, preview))
                }
            }

            4 -> {
                val preview =
                    runnable as AccompanimentPreviewPlayer
                val idx: Int = note
                val f = argument as File
                // Only the latest request plays. A result for an older idx is deleted without
                // playing.
                if (idx == preview.currentRequest) {
                    try {
                        val mp = MediaPlayer()
                        mp.setDataSource(f.path)
                        mp.setOnCompletionListener(PreviewCompletionListener(preview))
                        // prepare() runs before the player is stored, so mediaPlayer is only set
                        // to a prepared player. On failure the file is deleted and the listener is
                        // told.
                        mp.prepare()
                        preview.mediaPlayer = mp
                        mp.start()
                    } catch (e: Exception) {
                        f.delete()
                        preview.listener.onPreviewFailed()
                    }
                } else {
                    f.delete()
                }
            }

            5 -> {
                val player = runnable as SongPlayer64
                val step = argument as ScheduledStep
                // Steps run only while the player is not stopped and note matches the current
                // session. Steps queued by an earlier session are dropped.
                if (!player.stopped) {
                    if (note == player.sessionId) {
                        step.run()
                    }
                }
            }

            6 -> {
                val activity = runnable as SongEditingActivity
                val pl = argument as SongPlayer64
                // Identity check, so updates from a player that is no longer attached are ignored.
                if (activity.previewPlayer === pl) {
                    val params = activity.progressParams
                    if (params != null) {
                        (params.attachment as ProgressBar).progress = max(0, min(100, note))
                    }
                }
            }

            7 -> {
                val applier = runnable as PresetApplier
                val preset = argument as KitPreset
                val zoomLevels = SongEditingActivity.zoomLevels
                applier.applyPreset(note, preset)
            }

            8 -> {
                val panel = runnable as StepperPanel
                val v = argument as View
                val delta = note
                // Each 100 ms tick adds delta again. The chain stops on the first tick that finds
                // the view released.
                if (v.isPressed) {
                    UserSettings.setAdjustment(UserSettings.getAdjustment() + delta)
                    panel.refresh()
                    // Repeat while the button stays pressed.
                    v.postDelayed(DelayedReset(panel, v, delta, 8), 100L)
                }
            }

            else -> {
                val pads = runnable as DrumPadView
                val oldToken = argument
                val map = pads.releaseTokens
                // Tokens are compared by identity. A newer press replaces the token, so an older
                // queued release leaves that pad pressed.
                if (map[note] === oldToken) {
                    pads.pressedPads.remove(note)
                    map.remove(note)
                    pads.invalidate()
                }
            }
        }
    }
}
