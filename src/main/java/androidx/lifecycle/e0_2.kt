package androidx.lifecycle

import android.content.Context
import android.content.res.Configuration
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.os.VibrationEffect
import android.util.Log
import android.view.View
import android.view.contentcapture.ContentCaptureSession
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.sc.scorecreator.ExportActivity
import com.sc.scorecreator.MixingCourseActivity
import com.sc.scorecreator.R
import com.sc.scorecreator.render.helper.AudioEngine

import java.util.Locale

import actions.ScheduledAction
import audio.ClickMode
import audio.ClickTrack
import audio.NoteEvent
import audio.NotePlayer
import autofill.ContentCaptureApi
import autofill.ViewApi
import callbacks.CallbackDispatcher
import contentcapture.ContentCaptureManager
import core.AppState
import deferred.DeferredTask
import deferred.RunnableHolder
import delivery.ValueCallback
import emoji.FontLoader
import jobs.Worker
import keyboard.KeyboardController
import lazyvalues.LazyValue
import listutil.CollectionUtils
import metadata.MetadataReader
import midi.MidiDeviceMonitor
import richtext.StyledText
import semantics.SemanticsKeys
import store.ResourceHolder
import support.SupportUtils
import targets.TargetHolder
import tasks.Task
import tasksimpl.TaskImpl
import textinput.TextInputCommand
import textinput.TextInputSession
import typefaces.TypefaceFactory
import values.ValueHolder

import app.score.FinishAction
import app.score.PairAction
import app.score.PendingRefresh
import app.score.RangeAction
import app.score.RecordingPanel
import app.score.RefreshController
import app.score.UiRunnable
import app.score.ValueDispatcher
import app.score.ValueSender
import app.score.ViewUpdater

import ui.SemanticsNodeEntry
import ui.SemanticsSnapshot
import ui.TextUtil

/**
 * Runnable that performs one of several deferred actions on [b], selected by [a].
 */
class e0_2(@JvmField val b: Any, @JvmField val a: Int) : Runnable {

    /**
     * Each branch casts b to the type that the matching value of a was built with; any other value
     * of a falls through to FinishAction.
     */
    override fun run () {
        when (a) {
            0 -> {
                val owner = b as h0
                val registry = owner.f
                // No activity is resumed any more, so the pause is marked and ON_PAUSE is
                // dispatched; a later first resume uses the c flag to send ON_RESUME.
                if (owner.b == 0) {
                    owner.c = true
                    registry.d(n_2.ON_PAUSE)
                }
                // ON_STOP goes out only after the pause has been dispatched, so the events keep
                // their order. The d flag then lets the next first start send ON_START.
                if (owner.a == 0 && owner.c) {
                    registry.d(n_2.ON_STOP)
                    owner.d = true
                }
            }
            1 -> {
                val manager = b as ContentCaptureManager
                val active = manager.isActive()
                val previousNodes = manager.previousNodes
                val view = manager.view
                // When capture is inactive nothing is compared or snapshotted, and changesPending
                // keeps its value.
                if (active) {
                    view.refresh(true)
                    manager.compareSubtree(view.getSemanticsOwner().rootNode(), manager.previousRoot)
                    manager.compareStructure(view.getSemanticsOwner().rootNode(), manager.previousRoot)
                    val currentNodes = manager.currentNodes()
                    val keys = currentNodes.keys
                    val metadata = currentNodes.metadata
                    // The last metadata word is not a group, so size - 2 is the index of the last
                    // group. With fewer than two words no group is walked.
                    val lastGroup = metadata.size - 2
                    // Walks the occupied slots of the map, eight control bytes per group
                    if (lastGroup >= 0) {
                        var group = 0
                        while (true) {
                            var slots = metadata[group]
                            // The group is skipped only when every byte has its top bit set and
                            // the next bit clear. Any occupied slot (top bit clear) fails this
                            // test.
                            if ((slots.inv() shl 7 and slots and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                // This is 8 for every group before lastGroup and 7 for lastGroup,
                                // because the complement of a non-negative difference has its sign
                                // bit set. For example, group 3 with lastGroup 3 gives 8 - 1 = 7.
                                val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
                                for (slot in 0 until slotCount) {
                                    // The low byte is the current slot's control byte, and a value
                                    // below 128 marks an occupied slot.
                                    if ((slots and 0xffL) < 128L) {
                                        // The slot index is group * 8 + slot, so group 2, slot 5
                                        // reads keys[21].
                                        val id = keys[(group shl 3) + slot]
                                        val previous = previousNodes.get(id) as SemanticsSnapshot?
                                        val entry = currentNodes.get(id) as SemanticsNodeEntry?
                                        val node = entry?.node
                                        // Every key being walked must have an entry with a node; a
                                        // missing node aborts the whole pass.
                                        if (node == null) {
                                            SupportUtils.fail("no value for specified key")
                                            throw NullPointerException()
                                        }
                                        val nodeId = node.id
                                        val config = node.config
                                        val props = config.props
                                        // A node with no earlier snapshot reports its text
                                        // unconditionally. A known node reports only when its
                                        // first text item differs from the snapshot's.
                                        if (previous == null) {
                                            for (property in config as Iterable<Map.Entry<*, *>>) {
                                                val key = property.key
                                                if (key == SemanticsKeys.TEXT) {
                                                    val list = props[SemanticsKeys.TEXT] as List<*>?
                                                    val text = (if (list != null) CollectionUtils.firstOrNull(list) as StyledText? else null).toString()
                                                    // Without a capture session the change is dropped
                                                    // and nothing is sent.
                                                    val captureSession = manager.captureSession
                                                    if (captureSession != null) {
                                                        val session = captureSession.session as ContentCaptureSession
                                                        val autofillId = ContentCaptureApi.newAutofillId(session, ViewApi.getAutofillId(captureSession.view as View), nodeId)
                                                        if (autofillId == null) {
                                                            SupportUtils.fail("Invalid content capture ID")
                                                            throw NullPointerException()
                                                        }
                                                        ContentCaptureApi.notifyViewTextChanged(session, autofillId, text)
                                                    }
                                                }
                                            }
                                        } else {
                                            for (property in config as Iterable<Map.Entry<*, *>>) {
                                                val key = property.key
                                                if (key == SemanticsKeys.TEXT) {
                                                    val oldList = previous.config.props[SemanticsKeys.TEXT] as List<*>?
                                                    val oldText = if (oldList != null) CollectionUtils.firstOrNull(oldList) as StyledText? else null
                                                    val newList = props[SemanticsKeys.TEXT] as List<*>?
                                                    val newText: StyledText? = if (newList != null) {
                                                        CollectionUtils.firstOrNull(newList) as StyledText?
                                                    } else {
                                                        null
                                                    }
                                                    if (oldText != newText) {
                                                        val text = newText.toString()
                                                        val captureSession = manager.captureSession
                                                        if (captureSession != null) {
                                                            val session = captureSession.session as ContentCaptureSession
                                                            val autofillId = ContentCaptureApi.newAutofillId(session, ViewApi.getAutofillId(captureSession.view as View), nodeId)
                                                            if (autofillId == null) {
                                                                SupportUtils.fail("Invalid content capture ID")
                                                                throw NullPointerException()
                                                            }
                                                            ContentCaptureApi.notifyViewTextChanged(session, autofillId, text)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Shifts the next slot's control byte into the low byte.
                                    slots = slots shr 8
                                }
                                // Only the last group has fewer than 8 slots, so leaving here ends
                                // the walk.
                                if (slotCount != 8) {
                                    break
                                }
                            }
                            if (group == lastGroup) {
                                break
                            }
                            group++
                        }
                    }
                    // Snapshots are rebuilt only after the diff above, so the next pass compares
                    // against the state reported in this one. Clearing first would make every node
                    // look new.
                    previousNodes.clear()
                    val latestNodes = manager.currentNodes()
                    val latestKeys = latestNodes.keys
                    val values = latestNodes.values
                    val latestMetadata = latestNodes.metadata
                    val lastLatestGroup = latestMetadata.size - 2
                    if (lastLatestGroup >= 0) {
                        var group = 0
                        while (true) {
                            var slots = latestMetadata[group]
                            if ((slots.inv() shl 7 and slots and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                val slotCount = 8 - ((group - lastLatestGroup).inv() ushr 31)
                                for (slot in 0 until slotCount) {
                                    if ((slots and 0xffL) < 128L) {
                                        val index = (group shl 3) + slot
                                        val key = latestKeys[index]
                                        val entry = values[index] as SemanticsNodeEntry
                                        // Each snapshot is taken against the current node map at
                                        // this moment.
                                        previousNodes.set(key, SemanticsSnapshot(entry.node, manager.currentNodes()))
                                    }
                                    slots = slots shr 8
                                }
                                if (slotCount != 8) {
                                    break
                                }
                            }
                            if (group == lastLatestGroup) {
                                break
                            }
                            group++
                        }
                    }
                    // The root snapshot and the cleared pending flag mark this state as reported.
                    manager.previousRoot = SemanticsSnapshot(view.getSemanticsOwner().rootNode(), manager.currentNodes())
                    manager.changesPending = false
                }
            }
            2 -> {
                val names = (b as MidiDeviceMonitor).connectedNames
                if (!names.isEmpty()) {
                    val appContext = AppState.context
                    val language = AppState.language
                    val context: Context
                    // A stored language overrides the device locale, but only for loading the
                    // message string.
                    if (language != null && !language.isEmpty()) {
                        val configuration = Configuration(appContext.resources.configuration)
                        configuration.setLocale(Locale(AppState.language))
                        context = appContext.createConfigurationContext(configuration)
                    } else {
                        context = appContext
                    }
                    // All device names gathered since the last toast are joined into one message.
                    // Clearing the list afterwards means each name is announced once.
                    val string = context.getString(R.string.midi_device_connected, names.joinToString(", "))
                    names.clear()
                    Toast.makeText(appContext.applicationContext, string, Toast.LENGTH_SHORT).show()
                }
            }
            3 -> {
                val task = b as com.google.firebase.storage.r_2
                try {
                    // a() runs even when g() throws.
                    task.g()
                } finally {
                    task.a()
                }
            }
            4 -> {
                val holder = b as RunnableHolder
                val pending = holder.pending
                if (pending != null) {
                    // The holder is cleared only after the runnable returns. If run() throws, it
                    // stays set.
                    pending.run()
                    holder.pending = null
                }
            }
            5 -> DeferredTask.execute(b as DeferredTask)
            6 -> {
                val controller = (b as CallbackDispatcher).target as RefreshController
                // The flag stops a second refresh from being posted to the main thread while one
                // is pending.
                if (!controller.refreshPosted) {
                    controller.refreshPosted = true
                    Handler(Looper.getMainLooper()).post(UiRunnable(controller, 2))
                }
            }
            7 -> (b as CallbackDispatcher).showMessage(0, 0, R.string.audio_input_calibrate_speaker, false)
            8 -> {
                val loader = b as FontLoader
                synchronized(loader.lock) {
                    // With no callback registered there is nobody to notify, so the font is not
                    // fetched.
                    if (loader.callback == null) return
                }
                try {
                    val result = loader.fetchFont()
                    val code = result.resultCode
                    if (code == 2) {
                        synchronized(loader.lock) {}
                    }
                    // Any non-zero result code is thrown and ends up in the catch below as
                    // onFailed.
                    if (code != 0) throw RuntimeException("fetchFonts result is not OK. ($code)")
                    val repo: ResourceHolder = try {
                        // The trace sections are nested, and each finally closes exactly one of
                        // them even when creation throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val typeface = TypefaceFactory.create(loader.context, arrayOf(result), 0)
                        val buffer = SupportUtils.mapFile(loader.context, result.location)
                        if (buffer == null || typeface == null)
                            throw RuntimeException("Unable to open file.")
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            ResourceHolder(typeface, MetadataReader.read(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock because it may have been cleared
                    // while the font was loading.
                    synchronized(loader.lock) {
                        loader.callback?.onLoaded(repo)
                    }
                    loader.cleanUp()
                } catch (t: Throwable) {
                    synchronized(loader.lock) {
                        loader.callback?.onFailed(t)
                    }
                    loader.cleanUp()
                }
            }
            9 -> ScheduledAction.perform(b as ScheduledAction)
            10 -> {
                val worker = b as Worker
                worker.prepare()
                worker.process()
            }
            11 -> ((b as TargetHolder).target as Worker).process()
            12 -> {
                val session = b as TextInputSession
                val host = session.host
                // The pending task is cleared before the queued commands are processed.
                session.pendingTask = null
                var restart: Boolean? = null
                val commands = session.commands
                val size = commands.size
                var showKeyboard: Boolean? = null
                if (size > 0) {
                    val content = commands.content
                    for (index in 0 until size) {
                        val textEditCommand = content[index] as TextInputCommand
                        // Later commands override earlier ones. Ordinal 0 means restart and show,
                        // ordinal 1 means restart and hide, and 2 and 3 set only visibility. A
                        // show or hide is ignored once a hide-type restart has been seen.
                        when (textEditCommand.ordinal) {
                            0 -> {
                                restart = true
                                showKeyboard = restart
                            }
                            1 -> {
                                restart = false
                                showKeyboard = restart
                            }
                            2, 3 -> if (restart != false) {
                                showKeyboard = textEditCommand == TextInputCommand.ShowKeyboard
                            }
                        }
                    }
                }
                commands.clear()
                if (restart == true) {
                    ((host.c as LazyValue).getValue() as InputMethodManager).restartInput(host.b as View)
                }
                val keyboard = showKeyboard
                if (keyboard != null) {
                    if (keyboard) {
                        ((host.d as ValueHolder).value as KeyboardController).show()
                    } else {
                        ((host.d as ValueHolder).value as KeyboardController).hide()
                    }
                }
                if (restart == false) {
                    ((host.c as LazyValue).getValue() as InputMethodManager).restartInput(host.b as View)
                }
            }
            13 -> (b as Toolbar).m()
            14 -> {
                val holder = b as ResourceHolder
                val task = holder.pendingTask as Task
                val dispatcher = CallbackDispatcher(holder, 11)
                (task as TaskImpl).addCallback(dispatcher)
            }
            15 -> {
                val activity = b as ExportActivity
                activity.refreshOptions()
                activity.refreshPreview()
            }
            16 -> ((b as TargetHolder).target as ExportActivity).refreshPreview()
            17 -> (b as MixingCourseActivity).showNextStep()
            18 -> {
                val self = b as NotePlayer
                if (self.playing) {
                    // The synth is restarted when the engine has stopped or was reset since this
                    // player last started it, provided the engine can start.
                    if ((!AudioEngine.isRunning() || self.synthResetCount != AudioEngine.synthResets()) && AudioEngine.canStart()) {
                        AudioEngine.startSynth(14, self.program, self.bank, self.gain)
                        self.synthResetCount = AudioEngine.synthResets()
                    }
                    // The position is in seconds and scaled by speed. For example, 3000 ms elapsed
                    // at speed 1.5 gives 2.0.
                    val position = (SystemClock.uptimeMillis() - self.startTime) / 1000.0 / self.speed
                    // The loop stops at the first event later than the position, so events must be
                    // sorted by time.
                    while (self.nextIndex < self.events.size && (self.events[self.nextIndex] as NoteEvent).time <= position) {
                        val event = self.events[self.nextIndex++] as NoteEvent
                        if (event.on) {
                            AudioEngine.synthNoteOn(14, event.note, event.velocity)
                        } else {
                            AudioEngine.synthNoteOff(14, event.note)
                        }
                    }
                    val listener = self.listener
                    listener?.onProgress(Math.min(position, self.duration))
                    // Playback ends only when every event has fired and the position has reached
                    // the duration. Otherwise the next tick comes 20 ms later.
                    if (self.nextIndex >= self.events.size && position >= self.duration) {
                        self.stop()
                        // The listener is read again after stop().
                        val finishedListener = self.listener
                        finishedListener?.onFinished()
                    } else {
                        self.handler.postDelayed(self.tick, 20L)
                    }
                }
            }
            19 -> {
                val track = b as ClickTrack
                if (track.running) {
                    val nanoTime: Long = System.nanoTime()
                    val beatsPerMeasure = track.beatsPerMeasure
                    // This counts the ticks of the count-in. For example, 2 measures of 4 beats
                    // give 8, and tick 10 is then row (10 - 8) % 4 = 2 of measure 0.
                    val countIn = track.countInMeasures * beatsPerMeasure
                    val tick = track.tickCount
                    val inCountIn = tick < countIn
                    val nextClickRow: Int = (if (inCountIn) tick else tick - countIn) % beatsPerMeasure
                    val currentMeasure: Int = if (inCountIn) tick / beatsPerMeasure else (tick - countIn) / beatsPerMeasure
                    // On the first tick after the count-in, the recorder position where the take
                    // starts is stored.
                    if (tick == countIn) {
                        val recorder = track.recorder
                        if (recorder != null) {
                            val startPosition: Double
                            if (recorder.recording) {
                                val frames = recorder.framesRecorded.toDouble()
                                val elapsed = (nanoTime - recorder.recordingStartNanos).toDouble()
                                val rate = recorder.sampleRate.toDouble()
                                // Recorded frames plus the frames elapsed since recording began,
                                // converted to seconds. For example, at 48000 Hz, 48000 frames
                                // plus 0.5 s gives 72000 / 48000 = 1.5 s.
                                startPosition = (elapsed * rate / 1E9 + frames) / rate
                            } else {
                                // -1.0 marks a recorder that has not started yet.
                                startPosition = if (!recorder.started) {
                                    -1.0
                                } else {
                                    recorder.startFrame.toDouble() / recorder.sampleRate + (nanoTime - recorder.startNanos) / 1E9
                                }
                            }
                            track.startPosition = startPosition
                        }
                    }
                    if (track.clickMode == ClickMode.CLICK) {
                        val recorder = track.recorder
                        if (recorder != null) {
                            // Row 0, the first beat of a measure, uses the accent click.
                            val click: AudioTrack? = if (nextClickRow == 0) recorder.accentClick else recorder.normalClick
                            if (recorder.clickEnabled && click != null) {
                                try {
                                    // The static track is stopped and reloaded so each click plays
                                    // from its start. A track in a bad state only logs a warning.
                                    click.stop()
                                    click.reloadStaticData()
                                    click.play()
                                } catch (e: IllegalStateException) {
                                    Log.w("AudioRecorder", "cannot play the click", e)
                                }
                            }
                        }
                    }
                    val listener = track.listener
                    if (listener != null) {
                        val panel = listener.target as RecordingPanel
                        if (panel.state == 2) {
                            panel.highlightBeat(nextClickRow)
                            val vibrator = panel.vibrator
                            if (vibrator != null) {
                                // The first beat of a measure vibrates longer and stronger.
                                // Vibration errors are ignored so they cannot stop the ticking.
                                val duration = if (nextClickRow == 0) 40L else 25L
                                val amplitude = if (nextClickRow == 0) 200 else 120
                                try {
                                    vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude))
                                } catch (e: RuntimeException) {
                                }
                            }
                            if (inCountIn) {
                                val childCount: Int = panel.beatIndicators.childCount
                                // Shows the beats left in the count-in measure, never below 1. For
                                // example, 4 indicators at row 1 show 3.
                                panel.statusText.text = Math.max(1, childCount - nextClickRow).toString()
                                panel.measureText.text = panel.countInLabel(currentMeasure)
                            } else {
                                panel.measureNumber = currentMeasure + 1
                                panel.statusText.text = panel.context.getString(R.string.record_audio_recording)
                                var s: String = String.format(panel.context.getString(R.string.record_audio_measure_n), panel.measureNumber)
                                if (currentMeasure >= 1) {
                                    val recorder = panel.recorder
                                    if (recorder != null && recorder.peakLevel < panel.settings.audio.quietThreshold) {
                                        s = TextUtil.startBuilder(s, "\n").append(panel.context.getString(R.string.record_audio_too_soft)).toString()
                                    }
                                }
                                panel.measureText.text = s
                                if (panel.clickTrack.clickMode == ClickMode.OFF && currentMeasure >= 1) {
                                    panel.highlightBeat(-1)
                                }
                            }
                        }
                    }
                    val count = ++track.tickCount
                    // Each tick is scheduled from startTime rather than from the previous tick, so
                    // delays do not add up. For example, at tempo 120 with beatUnit 4 a tick is 60
                    // / 120 * 4 / 4 s = 500 ms, so count 3 is due at startTime + 1500.
                    track.handler.postAtTime(track.tickRunnable, Math.round(60.0 / track.tempo * 4.0 / track.beatUnit * count * 1000.0) + track.startTime)
                }
            }
            20 -> {
                val dispatcher = b as ValueDispatcher
                dispatcher.dispatch(dispatcher.value)
            }
            21 -> {
                val panel = b as RecordingPanel
                panel.resume(panel.resumeTarget, panel.resumeOffset)
            }
            22 -> (b as ViewUpdater).update()
            23 -> {
                val callback = b as ValueCallback
                callback.deliver(callback.value)
            }
            24 -> {
                val task = b as com.google.firebase.storage.y_2
                task.e(task.a)
            }
            25 -> (b as PendingRefresh).apply()
            26 -> {
                val action = b as RangeAction
                action.apply(action.start, action.end)
            }
            27 -> {
                val action = b as PairAction
                action.apply(action.first, action.second)
            }
            28 -> {
                val sender = b as ValueSender
                sender.send(sender.value)
            }
            else -> (b as FinishAction).finish()
        }
    }
}
