/*
 * Groups several deferred actions in one Runnable, chosen by kind: preview rendering and playback,
 * session-checked player steps, bounce progress, kit preset setup, a held-button latency
 * adjustment and drum pad flash clearing. Kind 3 renders files and posts kind 4 to the preview's
 * handler, which plays the result only if its index still matches the preview's generation.
 * Several kinds compare an index, session or token against current state, so posts that arrive
 * late do nothing.
 */
package app.tasks

import android.content.Intent
import android.content.IntentSender
import android.media.MediaPlayer
import android.view.View
import android.widget.ProgressBar

import app.ui3.ScoreBuilder
import app.ui3.AppSettings
import app.ui3.PreviewCompletionListener
import app.ui3.SynthState
import app.view.DelayedViewAction
import app.export.MidiWriter
import app.score.DrumPadView
import app.score.AudioInputDialog
import app.misc.MiscUtils
import app.model.KitPreset


import com.sc.scorecreator.SongEditingActivity
import com.sc.scorecreator.render.helper.AccompanimentPreviewPlayer
import com.sc.scorecreator.render.helper.AudioEngine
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
     * Takes the Any argument second and the int third. Kind 8 re-posts itself through this form,
     * and both orders build the same object.
     */
    constructor(runnable: Any?, argument: Any?, note: Int, kind: Int) : this(runnable, note, argument, kind)

    override fun run() {
        when (kind) {
            // Writes the style as MIDI, converts it to WAV, then posts kind 4 with the same idx to
            // the handler. Any failure posts DelayedViewAction kind 1 instead.
            3 -> {
                val preview =
                    runnable as AccompanimentPreviewPlayer
                val track = argument as app.ui3.ScoreSource
                val idx = note
                val h = preview.handler
                val dir = preview.cacheDir
                try {
                    val sequenceSlot = track.buildScore()
                    if (!dir.exists()) dir.mkdirs()
                    val midiFile = File(dir, "preview$idx.mid")
                    val wavFile = File(dir, "preview$idx.wav")
                    // MidiWriter appends the encoded bytes to this list, which is then copied into
                    // a byte array so it can be written in one call.
                    val render = ArrayList<Byte>()
                    val writer = MidiWriter(sequenceSlot, render)
                    writer.writeMidi()
                    val midiBytes = ByteArray(render.size)
                    for (i in render.indices) midiBytes[i] = render[i]
                    FileOutputStream(midiFile).use { out -> out.write(midiBytes) }
                    AudioEngine.ensureLoaded()
                    preview.midiToWav(midiFile.path, wavFile.path, AppSettings.getSoundFontPath(), writer.channelTuning, 0)
                    // Only the MIDI file is deleted here. The WAV file is kept for kind 4, which
                    // deletes it when it is stale or fails to play.
                    midiFile.delete()
                    h.post(DelayedReset(preview, idx, wavFile, 4))
                } catch (e: Exception) {
                    e.printStackTrace()
                    h.post(DelayedViewAction(note, 1, preview))
                }
            }

            4 -> {
                val preview =
                    runnable as AccompanimentPreviewPlayer
                val idx: Int = note
                val f = argument as File
                // Plays only when idx equals the preview's current generation. Otherwise the
                // rendered file is deleted without being played.
                if (idx == preview.generation) {
                    var mp: MediaPlayer? = null
                    try {
                        mp = MediaPlayer()
                        mp.setDataSource(f.path)
                        mp.setOnCompletionListener(PreviewCompletionListener(preview))
                        // prepare() runs before the player is stored, so player is only set
                        // to a prepared player. On failure the file is deleted and the listener is
                        // told.
                        mp.prepare()
                        preview.player = mp
                        mp.start()
                    } catch (e: Exception) {
                        // Releases the new player unless it was already stored in preview.player,
                        // so a player stored before start failed is not released here.
                        if (preview.player !== mp) mp?.release()
                        f.delete()
                        preview.callback.onStop()
                    }
                } else {
                    f.delete()
                }
            }

            5 -> {
                val player = runnable as SongPlayer64
                val step = argument as Runnable
                if (!player.stopped) {
                    // The step runs only while the player is not stopped and note still equals its
                    // session id, so steps posted for an earlier session are dropped.
                    if (note == player.sessionId) {
                        step.run()
                    }
                }
            }

            6 -> {
                val activity = runnable as SongEditingActivity
                val pl = argument as SongPlayer64
                // Progress from any player other than the activity's current bounce player is
                // ignored. The value is clamped to 0..100, so 130 becomes 100 and -5 becomes 0.
                if (activity.bouncePlayer === pl) {
                    val params = activity.bounceDialog
                    if (params != null) {
                        params.progressBar.progress = max(0, min(100, note))
                    }
                }
            }

            7 -> {
                val applier = runnable as SynthState
                val preset = argument as KitPreset
                val zoomLevels = SongEditingActivity.zoomFactors
                applier.configure(note, preset)
            }

            8 -> {
                val panel = runnable as AudioInputDialog
                val v = argument as View
                val delta = note
                // Each run adds delta once and re-posts itself after 100 ms while the view is
                // pressed. Releasing the button ends the chain at the next check.
                if (v.isPressed) {
                    MiscUtils.setAudioLatencyCorrection(MiscUtils.getAudioLatencyCorrection() + delta)
                    panel.refreshLatencyLabel()
                    // Repeat while the button stays pressed.
                    v.postDelayed(DelayedReset(panel, v, delta, 8), 100L)
                }
            }

            else -> {
                val pads = runnable as DrumPadView
                val oldToken = argument
                val map = pads.flashReset
                // Clears the flash only if the token stored under note is the one captured when
                // this reset was posted. If another token is stored there, this reset changes
                // nothing.
                if (map[note] === oldToken) {
                    pads.flashedButtons.remove(note)
                    map.remove(note)
                    pads.invalidate()
                }
            }
        }
    }
}
