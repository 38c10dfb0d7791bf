package app.model

import app.ui4.EditorActionRunnable
import android.content.Context
import android.media.MediaExtractor
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.v0_2
import appcheck.TokenManager
import appcheck.TokenResult
import backend.HttpTransport
import backend.SendResult
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.StorageRegistrar
import com.google.firebase.storage.l_2
import com.sc.scorecreator.R
import com.sc.scorecreator.RecordingActivity
import com.sc.scorecreator.SongEditingActivity
import com.sc.scorecreator.render.helper.SongPlayer64
import components.ComponentFactory
import components.QualifiedType
import core.AppException
import core.AppInstance
import dependencies.DependencyContainer
import editor.CalibrationPanel
import editor.NoteTransformer
import editor.RollEditor
import editor.TickClamper
import encoders.EncodingException
import focus.ScrollToFocus
import graphics.EdgeInsets
import heartbeat.HeartBeatConsumer
import heartbeat.HeartBeatController
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Executor
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import json.JsonEncoderConfig
import json.JsonWriterContext
import layout.InsetsPadding
import logging.TransportLogger
import metrics.DropReason
import metrics.MetricsSnapshot
import app.notes.Note
import persistence.ClientMetricsStore
import persistence.EventStore
import persistence.SqlEventStore
import platform.UserAgentPublisher
import playback.ClickScheduler
import playback.ClickTask
import playback.ExtractorSource
import playback.PlayerChannel
import presets.PresetBuilderSource
import requests.BatchRequest
import requests.LogResponse
import result.ResultCallback
import runtime.ValueState
import scheduling.PlayerRunnable
import snapshots.ObserverRegistry
import support.Slots
import sync.CriticalSection
import tracks.TrackListSource
import transport.DeliveryTarget
import upload.UploadWorker
import viewcompat.InsetsListener
import viewcompat.OneShotDraw
import viewcompat.WindowInsetsState

class DispatchAdapter(
    val value: Any?,
    val kind: Int,
) : ComponentFactory, ResultCallback, TrackListSource, ExtractorSource, InsetsListener,
    CriticalSection, Continuation<Any?, Any?>, NoteTransformer, PresetBuilderSource {
    fun scheduleClicks(
        baseTick: Long,
        position: Long,
        span: Int,
        channel: PlayerChannel,
    ) {
        val scheduler = value as ClickScheduler
        val interval = scheduler.interval
        val snapshot: HashMap<Int, Long>
        // lastTick is stored before the early-return checks, so it advances even when nothing gets
        // scheduled.
        synchronized(scheduler) {
            scheduler.lastTick = baseTick
            if (interval <= 0 || scheduler.subscribers.isEmpty() || position < 0L) {
                return
            }
            // The map is copied under the lock so the loop below can run unlocked while other
            // threads update lastScheduledTicks.
            snapshot = HashMap(scheduler.lastScheduledTicks)
        }
        val step = interval.toLong()
        // First offset that lands on the interval grid
        var offset = (step - position % step) % step
        // Using maxOf keeps offset 0 in range when span is zero or negative, so an on-grid tick is
        // still handled.
        while (offset < maxOf(1, span).toLong()) {
            val tick = baseTick + offset
            for ((key, scheduled) in snapshot) {
                // A subscriber whose last scheduled tick already equals this tick is skipped, so
                // it never gets a second click for the same tick.
                if (scheduled == tick) {
                    continue
                }
                val delay = offset.toInt()
                val task = ClickTask(scheduler, key, tick)
                val player = channel.player
                val channelIndex = channel.channel
                val monoOutput = SongPlayer64.monoOutput
                // A zero delay runs the task on the calling thread instead of going through the
                // player queue.
                if (delay <= 0) {
                    task.run()
                    continue
                }
                player.schedule(PlayerRunnable(player, channelIndex, task, 5), player.ticksToDelay(delay))
            }
            offset += step
        }
    }

    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsState,
    ): WindowInsetsState {
        val target = value
        when (kind) {
            7 -> {
                InsetsPadding.apply(target as View, insets)
                return WindowInsetsState.CONSUMED
            }
            13 -> {
                val activity = target as RecordingActivity
                val waveLevels = RecordingActivity.waveLevels
                val impl = insets.impl
                val bars =
                    EdgeInsets.combine(
                        impl.getInsets(7),
                        impl.getInsets(128),
                    )
                activity.topBar.setPadding(bars.left, bars.top, bars.right, 0)
                // The bottom bar keeps 8dp of horizontal padding beyond the side insets.
                activity.bottomBar.setPadding(
                    activity.dpToPx(8f) + bars.left,
                    0,
                    activity.dpToPx(8f) + bars.right,
                    bars.bottom,
                )
                (activity.contentView.layoutParams as ViewGroup.MarginLayoutParams).let { lp ->
                    lp.leftMargin = bars.left
                    lp.rightMargin = bars.right
                    activity.contentView.setPadding(
                        0,
                        0,
                        0,
                        if (activity.bottomBar.visibility == View.VISIBLE) 0 else bars.bottom,
                    )
                    activity.contentView.layoutParams = lp
                }
                return WindowInsetsState.CONSUMED
            }
            else -> {
                val activity = target as SongEditingActivity
                InsetsPadding.apply(activity.rootLayout, insets)
                activity.updateStaffLayout()

                // The inset bottom minus the root's bottom margin, clamped at zero. For example,
                // 700 and 100 give 600, while 50 and 100 give 0.
                val new = (insets.impl.getInsets(8).bottom - (activity.rootLayout.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
                    .coerceAtLeast(0)
                activity.pendingScrollSync = new
                val popup = activity.noteCountRef
                if (popup != null) {
                    val dialogView = popup.dialogView
                    // Padding and scrolling happen only when the value changes, so repeated
                    // identical insets do nothing.
                    if (new != popup.pendingIndex) {
                        popup.pendingIndex = new
                        dialogView.setPadding(0, 0, 0, new)
                        // Keep the focused field in view once the new padding is laid out
                        if (new > 0 && dialogView.visibility == View.VISIBLE) {
                            val focus = dialogView.findFocus()
                            if (focus != null && focus !== dialogView) {
                                // The scroll is deferred to the next draw so it uses the layout
                                // with the new padding applied.
                                OneShotDraw.add(popup.scrollView, ScrollToFocus(14, popup, focus))
                            }
                        }
                    }
                }

                val chordBar = activity.chordBar
                if (chordBar.visibility == View.VISIBLE && activity.goToSectionsScroll.visibility == View.VISIBLE) {
                    OneShotDraw.add(chordBar, EditorActionRunnable(activity, 15))
                }

                return WindowInsetsState.CONSUMED
            }
        }
    }

    override fun create(container: DependencyContainer): Any? {
        val target = value
        return when (kind) {
            1 -> {
                StorageRegistrar.a(target as StorageRegistrar, container)
            }
            2 -> {
                val qualified = target as QualifiedType
                HeartBeatController(
                    container.get(Context::class.java) as Context,
                    (container.get(AppInstance::class.java) as AppInstance).getPersistenceKey(),
                    container.setOfProvider(QualifiedType.of(HeartBeatConsumer::class.java)),
                    container.getProvider(UserAgentPublisher::class.java),
                    container.get(qualified) as Executor,
                )
            }
            else -> {target}
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onValueChanged(result: Any?) {
        ((value as ValueState).value as (Any?) -> Any?).invoke(result)
    }

    override fun then(task: Task<Any?>): Any? {
        val manager = value as TokenManager
        val token = manager.cachedToken
        if (token != null) {
            val expiresAt = token.issuedAtMillis + token.validForMillis
            // A cached token is reused only if more than 300000 ms (5 minutes) of validity remain.
            // For example, a token issued at 0 that is valid for 3600000 ms is reused until
            // 3300000.
            if (expiresAt - System.currentTimeMillis() > 300000L) {
                return Tasks.forResult(TokenResult.fromToken(manager.cachedToken))
            }
        }
        val error = AppException("No AppCheckProvider installed.")
        // Both paths return an already-completed task, so failure shows up only as the error
        // inside TokenResult.
        return Tasks.forResult(TokenResult("eyJlcnJvciI6IlVOS05PV05fRVJST1IifQ==", error))
    }

    override fun createPresetBuilder(): PresetBuilder = value as PresetBuilder

    override fun transformNote(note: Note, tick: Int): Int =
        when (kind) {
            21 -> (value as RollEditor).rollSettings.adjust(tick)
            else -> (value as TickClamper).clampTick(note, tick)
        }

    fun removeListener() {
        val observer = value as Function2<*, *, *>
        // A new list is built rather than mutating in place, and this is done under the registry
        // lock so concurrent changes are not lost.
        synchronized(ObserverRegistry.lock) {
            // Drops only the first matching observer
            @Suppress("UNCHECKED_CAST")
            ObserverRegistry.applyObservers =
                (ObserverRegistry.applyObservers as Iterable<Any?>) - observer
        }
    }

    fun showCalibrationResult(
        firstResult: Int,
        secondResult: Int,
        errorMessageRes: Int,
        succeeded: Boolean,
    ) {
        val panel = value as CalibrationPanel
        val resultView: TextView = panel.calibrateNoteView
        panel.dirty = false
        // The button is re-enabled on both success and failure.
        panel.calibrateButton.apply {
            isEnabled = true
            alpha = 1f
        }
        if (succeeded) {
            panel.refreshLatencyLabel()
            resultView.text = panel.context.getString(R.string.audio_input_calibrate_result, firstResult, secondResult)
        } else {
            resultView.setText(
                if (errorMessageRes == 0) {
                    R.string.audio_input_calibrate_failed
                } else {
                    errorMessageRes
                },
            )
        }
    }

    override fun extract(extractor: MediaExtractor) {
        val entry = value as MediaEntry
        extractor.setDataSource(File(entry.directory, entry.style).path)
    }

    override fun toFirebaseInAppMessagingImpl(): Any? =
        when (kind) {
            8 -> {
                val store = value as ClientMetricsStore as SqlEventStore
                val defaultCount = MetricsSnapshot.DEFAULT_COUNT
                val builder = Slots(10)
                builder.first = null
                builder.second = ArrayList<Any?>()
                builder.third = null
                builder.label = ""
                val hashMap = HashMap<String, Int>()
                val writableDatabase = store.openDatabase()
                writableDatabase.beginTransaction()
                try {
                    (
                        SqlEventStore.tryWithCursor(
                            writableDatabase
                                .rawQuery(
                                    "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                                    arrayOf(),
                                ),
                            CursorCallback(
                                store,
                                hashMap,
                                builder,
                                4,
                            ),
                        ) as MetricsSnapshot
                    ).also { writableDatabase.setTransactionSuccessful() }
                } finally {
                    writableDatabase.endTransaction()
                }
            }
            9 -> {
                val store = value as EventStore as SqlEventStore
                // Rows older than now minus maxAge are expired. For example, now 1000000 and
                // maxAge 600000 remove everything before 400000.
                val cutoff = store.clock.now() - store.config.maxAgeMillis
                val writableDatabase = store.openDatabase()
                writableDatabase.beginTransaction()
                try {
                    val strings = arrayOf(cutoff.toString())
                    val rawQuery =
                        writableDatabase.rawQuery(
                            "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                            strings,
                        )
                    try {
                        // Expired counts are recorded per transport before the delete, in the same
                        // transaction, so the recorded drops match the deleted rows.
                        while (rawQuery.moveToNext()) {
                            val count = rawQuery.getInt(0)
                            val string = rawQuery.getString(1)
                            store.recordLogEventDropped(count, DropReason.MESSAGE_TOO_OLD, string)
                        }
                    } finally {
                        rawQuery.close()
                    }
                    // Returns the number of deleted rows. setTransactionSuccessful is reached only
                    // if every step above succeeded.
                    writableDatabase
                        .delete("events", "timestamp_ms < ?", strings)
                        .also { writableDatabase.setTransactionSuccessful() }
                } finally {
                    writableDatabase.endTransaction()
                }
            }
            10 -> {
                val store = (value as UploadWorker).metricsStore as ClientMetricsStore as SqlEventStore
                val writableDatabase = store.openDatabase()
                writableDatabase.beginTransaction()
                try {
                    // Clearing dropped counts and stamping the upload time share one transaction,
                    // so neither change is kept without the other.
                    val compileStatement = writableDatabase.compileStatement("DELETE FROM log_event_dropped")
                    compileStatement.execute()
                    val compileStatement2 =
                        writableDatabase.compileStatement(
                            StringBuilder("UPDATE global_log_event_state SET last_metrics_upload_ms=")
                                .append(store.clock.now())
                                .toString(),
                        )
                    compileStatement2.execute()
                    writableDatabase.setTransactionSuccessful()
                    null
                } finally {
                    writableDatabase.endTransaction()
                }
            }
            else -> {
                val slots = value as Slots
                @Suppress("UNCHECKED_CAST")
                for (target in ((slots.second as EventStore as SqlEventStore).inTransaction(l_2(18)) as Iterable<DeliveryTarget>)) {
                    (slots.third as v0_2).D(target, 1, false)
                }
                null
            }
        }

    override fun populate(list: ArrayList<Track>) {
        val track = value as Track
        list.add(Track(track))
    }

    @Throws(IOException::class)
    fun postRequest(httpRequest: v0_2): SendResult {
        val backend = value as HttpTransport
        val url = httpRequest.b as URL
        val logTag = "TRuntime.${"CctTransportBackend"}"
        // Level 4 is Log.INFO, so the URL is only formatted when that level is enabled for the
        // tag.
        if (Log.isLoggable(logTag, 4)) {
            Log.i(logTag, String.format("Making request to: %s", url))
        }
        val httpURLConnection = url.openConnection() as HttpURLConnection
        // Connect timeout is 30000 ms. The read timeout comes from the backend.
        httpURLConnection.connectTimeout = 30000
        httpURLConnection.readTimeout = backend.readTimeout
        httpURLConnection.doOutput = true
        // Redirects are not followed here. A 301, 302 or 307 is returned with its Location so the
        // caller can resend.
        httpURLConnection.instanceFollowRedirects = false
        httpURLConnection.requestMethod = "POST"
        httpURLConnection.setRequestProperty(
            "User-Agent",
            StringBuilder().apply {
                append("datatransport/")
                append("3.1.8")
                append(" android/")
            }.toString(),
        )
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        (httpRequest.d as String?)?.let {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", it)
        }
        try {
            val outputStream = httpURLConnection.outputStream
            try {
                // The body is gzip-compressed to match the Content-Encoding header set above.
                GZIPOutputStream(outputStream).use { stream ->
                    val encoder = backend.encoder
                    val body = httpRequest.c as BatchRequest
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val config = encoder.config as JsonEncoderConfig
                    val context =
                        JsonWriterContext(
                            writer,
                            config.objectEncoders,
                            config.valueEncoders,
                            config.fallbackEncoder,
                            config.ignoreNullValues,
                        )
                    context.add(body)
                    context.close()
                    // The buffered writer is flushed before use closes the gzip stream. Any
                    // characters still buffered would otherwise miss the compressed body.
                    context.writer.flush()
                }
            } catch (e: Throwable) {
                // The stream is closed on failure too. A close error is attached as suppressed so
                // the original exception is what gets rethrown.
                try {
                    outputStream?.close()
                } catch (closeError: Throwable) {
                    e.addSuppressed(closeError)
                }
                throw e
            }
            outputStream?.close()
        } catch (e: ConnectException) {
            TransportLogger.logError(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return SendResult(500, null, 0)
        } catch (e: UnknownHostException) {
            TransportLogger.logError(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return SendResult(500, null, 0)
        } catch (e: EncodingException) {
            TransportLogger.logError(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return SendResult(400, null, 0)
        } catch (e: IOException) {
            TransportLogger.logError(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return SendResult(400, null, 0)
        }
        // Failures while reading the status or the body are not caught here and propagate as
        // IOException.
        val responseCode = httpURLConnection.responseCode
        val statusCode = responseCode

        val statusTag = "TRuntime.${"CctTransportBackend"}"

        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", statusCode))
        }

        TransportLogger.logDebug(httpURLConnection.getHeaderField("Content-Type"), "CctTransportBackend", "Content-Type: %s")
        TransportLogger.logDebug(
            httpURLConnection.getHeaderField("Content-Encoding"),
            "CctTransportBackend",
            "Content-Encoding: %s",
        )

        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val headerField = httpURLConnection.getHeaderField("Location")
            return SendResult(responseCode, URL(headerField), 0)
        }
        // Any non-200 status other than those redirects returns a wait time of 0 and no URL.
        if (responseCode != 200) {
            return SendResult(responseCode, null, 0)
        }
        return httpURLConnection.inputStream.use { input ->
            (if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) {
                GZIPInputStream(input)
            } else {
                input
            }).use { stream ->
                LogResponse
                    .fromReader(
                        BufferedReader(InputStreamReader(stream)),
                    ).nextRequestWaitMillis.let { SendResult(responseCode, null, it) }
            }
        }
    }
}
