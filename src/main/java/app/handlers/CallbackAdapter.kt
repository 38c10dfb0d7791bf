package app.handlers

import app.web.q_2
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.JsonWriter
import android.util.Log
import android.util.Pair
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.c0_2
import app.ads.s_2
import com.google.android.gms.common.api.internal.u_2
import com.google.android.gms.common.internal.v_2
import com.google.android.gms.internal.ads.zzbbw
import com.google.android.gms.internal.ads.zzcfz
import com.google.android.gms.internal.ads.zzgcf
import com.google.android.gms.internal.base.zac
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.sc.scorecreator.BackupActivity
import com.sc.scorecreator.MainActivity
import com.sc.scorecreator.R
import com.sc.scorecreator.RecordingActivity
import com.sc.scorecreator.RestoreActivity
import com.sc.scorecreator.SongEditingActivity
import com.sc.scorecreator.SongImportingActivity
import common.Alerts
import app.ui3.AppSettings
import app.ui3.CancelListener
import java.lang.reflect.InvocationHandler
import kotlin.coroutines.coroutineContext
import mc.p_2
import app.model.Mood as Clef
import app.model.Score
import app.model.Staff
import parcel.c3_2
import parcel.d2_2
import app.notes.NotationSettings
import notes.NoteRecognitionListener
import app.notes.NoteUtils
import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import screens.CloseListener
import screens.PlaybackBar
import app.notes.PlaybackListener
import screens.PurchaseManager
import screens.SongListScreen

/**
 * One adapter serves many callback interfaces. Each method casts target to the type that callback
 * needs, so target must match the kind it was built with, or the cast throws ClassCastException.
 */
class CallbackAdapter(@JvmField var target: Any?, @JvmField val kind: Int) :
    WebMessageListenerBoundaryInterface, com.google.android.gms.common.internal.e_2, zzcfz, u_2, f7.f_2, c3_2,
    zzgcf, lc.d_2, c0_2, o3.c_2, k6.b_2, d2_2, PlaybackListener, CancelListener, h5.b_2, CloseListener,
    NoteRecognitionListener, Continuation<Any?, Any?> {

    constructor(kind: Int) : this(null, kind)
    constructor() : this(SparseArray<Any>(10), 16)

    constructor(e: zb.e_2) : this(e as rb.i_2, 13)

    /**
     * API 30 and above take the s3.t_2 path, which also keeps the view in d. Older releases use
     * ha.c_2. Both get 25, and the adapter kind is 23.
     */
    constructor(view: View) : this(if (Build.VERSION.SDK_INT >= 30) s3.t_2(view, 25).apply { d = view } else ha.c_2(view, 25), 23)

    // gravity in inches per second squared, scaled by the screen density
    constructor(density: s2.b_2) : this(ib.f_2().apply {
        a = t.e_2.a
        // Standard gravity is 386.0878 in/s² and 160 is the baseline dpi. With density.b() at 1.0
        // this gives 386.0878 × 160 × 0.84 ≈ 51890.2, and at 2.0 about 103780.4.
        b = density.b() * 386.0878f * 160.0f * 0.84f
    }, 28)

    // Runs the stored block with a safe collector and always releases it afterwards.
    override suspend fun a(collector: lc.e_2) {
        val safeCollector = p_2(collector, coroutineContext)
        try {
            (target as suspend (p_2) -> Unit).invoke(safeCollector)
        } finally {
            // This runs in finally, so the collector is released even when the block throws or is
            // cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    fun f(r: e6.h_2) {
        // A zero r.a shows nothing. Any other value appears in the alert text.
        if (r.a != 0) {
            Alerts.show((target as PurchaseManager).activity(), "Ack failed: " + r.a, null)
        }
    }

    override fun onClose() {
        val activity = target as SongImportingActivity
        activity.finish()
    }

    override fun n(jsonWriter: JsonWriter) {
        val errorDescription = target as String?
        jsonWriter.name("params").beginObject()
        // The params object is always written. With a null target it is written empty.
        errorDescription?.let { jsonWriter.name("error_description").value(it) }
        jsonWriter.endObject()
    }

    override fun get(): Any {
        val context = (target as kb.a_2).get() as Context
        return p6.j_2(context, "com.google.android.datatransport.events", p6.j_2.d)
    }

    override fun then(task: Task<Any?>): Any? {
        val uri = target as Uri
        val buildUpon = uri.buildUpon()
        if (task.isSuccessful) {
            val tokenResult = task.result as p9.a_2

            tokenResult.b?.let {
                Log.w("RecaptchaActivity", "Error getting App Check token; using placeholder token instead. Error: $it")
            }

            // This replaces any existing fragment, so a uri gains #fac=<token>. A token error is
            // only logged and the returned token is still used.
            buildUpon.fragment("fac=" + tokenResult.a)
        } else {
            // On failure the uri is returned with no fragment added.
            Log.e("RecaptchaActivity", "Unexpected error getting App Check token: ${task.exception!!.message}")
        }

        return buildUpon.build()
    }

    override fun onPlaybackStopped() {
        when (kind) {
            26 -> {

                val screen = target as SongListScreen

                // With no pending song name nothing happens. A failed lookup clears the name and
                // redraws the list. A found song is opened only if none was opened yet.
                val data = screen.pendingSongName?.let {
                    screen.songStore.findSong(it, screen.directory, screen.filter)
                }

                if(data != null && data.error != null) {
                    screen.pendingSongName = null
                    screen.adapter.notifyDataSetChanged()
                }
                else if (data != null) {

                    if(!screen.songOpened) {

                        screen.openSong(data)
                    }

                }

            }

            else -> {
                (target as PlaybackBar).stop()
            }
        }
    }

    override fun b(configuration: h5.a_2): h5.c_2 {
        val context = target as Context?
        val name = configuration.c as String?
        val callback = configuration.d as e0.p_2? ?: throw IllegalArgumentException("Must set a callback to create the configuration.")

        // The callback is checked before the context, so a missing callback is reported first.
        context ?: throw IllegalArgumentException("Must set a non-null context to create the configuration.")

        // isEmpty rejects both null and "".
        if (TextUtils.isEmpty(name)) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }

        val config = h5.a_2(context, name, callback, true)
        return i5.e_2(config.b as Context, config.c as String, config.d as e0.p_2, config.a)
    }

    override fun onNotesRecognized(resolution: Int, recognizedNotes: List<*>) {
        val activity = target as RecordingActivity

        activity.playbackBar.stop()
        activity.playbackBar.container.visibility = View.GONE

        val options = AppSettings.recordingDefaults
        val grandStaff = activity.usesGrandStaff()

        val notes = NoteUtils.parseNotes(recognizedNotes)

        val tmpNotes = NoteUtils.sortNotes(notes)
        // On a grand staff, hand 1 goes to the upper staff and hand 2 to the lower one. Otherwise
        // every note goes to one staff and the lower list stays empty.
        val allNotes = if (grandStaff) NoteUtils.notesForHand(tmpNotes, 1) else tmpNotes

        val notesPiano = if (grandStaff) NoteUtils.notesForHand(tmpNotes, 2) else ArrayList()

        NoteUtils.shiftToStart(allNotes, 0)
        NoteUtils.shiftToStart(notesPiano, 0)

        val createdSong: Score =
            Score().apply {
                timeSignature = options.timeSignature
                tempo = options.tempo
                keySignature = options.keySignature
            }

        val settings: NotationSettings =
            NotationSettings().apply {
                timeSignature = createdSong.timeSignature
                keySignature = createdSong.keySignature
                // The upper staff of a grand staff is always G clef, ignoring options.clef.
                clef = if (grandStaff) Clef.G else options.clef
                tempo = createdSong.tempo
            }

        val staff: Staff =
            Staff().apply {
                keySignature = createdSong.keySignature
                clef = settings.clef
            }

        createdSong.staves.add(staff)

        if (!grandStaff) {
            staff.bars.addAll(NoteUtils.toBars(allNotes, settings, resolution, 0))
        } else {
            val settingsPiano: NotationSettings =
                NotationSettings().apply {
                    timeSignature = createdSong.timeSignature
                    keySignature = createdSong.keySignature
                    clef = Clef.F
                    tempo = createdSong.tempo
                }

            val pianoStaff: Staff =
                Staff().apply {
                    isLowerStaff = true
                    keySignature = createdSong.keySignature
                    clef = settingsPiano.clef
                }

            createdSong.staves.add(pianoStaff)

            // The first pass uses 0 to get each staff's own bar count. Only the shorter staff is
            // converted again with barCount. For example, 3 upper and 5 lower bars rebuild the
            // upper staff to 5.
            val quantizeNotes = NoteUtils.toBars(allNotes, settings, resolution, 0)
            val quantizeNotesPiano = NoteUtils.toBars(notesPiano, settingsPiano, resolution, 0)

            // both staves are padded to the same number of bars
            val barCount = maxOf(quantizeNotes.size, quantizeNotesPiano.size)


            staff.bars.also {
                it.addAll(
                    if (quantizeNotes.size != barCount) { NoteUtils.toBars(allNotes, settings, resolution, barCount) } else quantizeNotes)
            }

            pianoStaff.bars.also {
                it.addAll(
                    if (quantizeNotesPiano.size != barCount) { NoteUtils.toBars(notesPiano, settingsPiano, resolution, barCount) } else quantizeNotesPiano)
            }
        }

        // When no editing activity is current the song is dropped, yet songCreated is still set.
        SongEditingActivity.instance?.song = createdSong
        activity.songCreated = true
    }

    override fun e(owner: Any?) {
        val fragment = target as m4.j_2
        if (owner != null) {
            fragment.let {
                // Nothing is attached while g0 is false.
                if (!it.g0) return

                val view = it.Q()
                if (view.parent != null) {
                    throw IllegalStateException("DialogFragment can not be attached to a container view")
                }
                // The content view is set only when k0 exists.
                if (it.k0 != null) {
                    if (m4.z_2.D(3)) {
                        android.util.Log.d("FragmentManager", "DialogFragment $this setting the content view on ${it.k0}")
                    }
                    it.k0.setContentView(view)
                }
            }
        }
    }

    override fun onPlayheadTick(d2: Double) {
        when (kind) {
            // Kind 26 ignores playhead ticks.
            26 -> return

            else -> {
                val fragment = target as PlaybackBar
                fragment.scoreView.setPlayheadTick(d2)
            }
        }
    }

    override fun getSupportedFeatures(): Array<String> {
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }

    private fun skipTick(tick: Double) {}

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val activity = target as MainActivity

        when {
            // Items are matched by title text. Unmatched items are still reported as handled.
            p9.c_2.x(menuItem, activity.getString(R.string.menu_create_new_song)) -> {
                activity.btnNewSongPressed(null)
            }

            p9.c_2.x(menuItem, activity.getString(R.string.menu_import)) -> {

                // the free version is limited to 20 songs
                if (activity.isFullVersion || activity.songs.size < 20) {
                    activity.startActivity(Intent(activity, SongImportingActivity::class.java))
                } else {
                    Alerts.show(
                        activity,
                        String.format(activity.getString(R.string.app_free_version_limit_song_number), 20),
                        null
                    )
                    activity.menuOverlay.visibility = View.GONE
                }
            }

            p9.c_2.x(menuItem, activity.getString(R.string.menu_backup)) -> {
                activity.startActivity(Intent(activity, BackupActivity::class.java))
            }

            p9.c_2.x(menuItem, activity.getString(R.string.restore)) -> {
                activity.startActivity(Intent(activity, RestoreActivity::class.java))
            }
        }

        return true
    }

    override fun accept(any: Any?, any2: Any?) {
        val client = any as e8.d_2
        val taskCompletionSource = any2 as TaskCompletionSource<Any?>

        val service = client.service as e8.a_2
        val parcel = service.zaa()
        zac.zac(parcel, target as v_2)
        service.zad(1, parcel)

        // The task completes with null as soon as zad returns.
        taskCompletionSource.setResult(null)
    }

    override fun zza(th: Throwable) {
        q_2.B.g.zzw(th, "SignalGeneratorImpl.initializeWebViewForSignalCollection")
        val generator = target as l7.f_2
        // sgi_rn reports the count before this failure's increment.
        val retryCount = generator.L
        l8.b_2.Q(generator.t, "sgf",
            Pair("sgf_reason", th.message),
            Pair("se", "query_g"),
            Pair("ad_format", "BANNER"),
            Pair("rtype", Integer.toString(6)),
            Pair("scar", "true"),
            Pair("sgi_rn", Integer.toString(retryCount.get())))
        f7.h_2.e("Failed to initialize webview for loading SDKCore. ", th)

        // retry until the configured number of attempts is reached
        if (s_2.d.c.zza(zzbbw.zziO) as Boolean && !generator.K.get()) {
            // getAndIncrement compares the old value. With zziP at 3, failures at counts 0, 1 and
            // 2 retry and the fourth does not. The counter keeps rising either way.
            if (retryCount.getAndIncrement() < s_2.d.c.zza(zzbbw.zziP) as Int) {
                generator.q()
            }
        }
    }

    override fun onCancel() {
        when (kind) {
            // Kind 15 only calls a(). Any other kind stops playback, hides the bar and resets the
            // recording.
            15 -> (target as m4.l0_2).a()
            else -> {
                val activity = target as RecordingActivity
                val playbackBar = activity.playbackBar
                playbackBar.stop()
                playbackBar.container.visibility = View.GONE
                activity.resetRecording()
            }
        }
    }

    override fun onPostMessage(
        webView: WebView,
        webMessage: InvocationHandler,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: InvocationHandler
    ) {
        val webMessageBoundaryInterface = vc.b_2.p(
            WebMessageBoundaryInterface::class.java, webMessage) as WebMessageBoundaryInterface

        // Every port carried by the message is wrapped, each as a b8.i_2(20).
        val nativePorts = webMessageBoundaryInterface.ports.map { port ->
            b8.i_2(20).apply {
                b = vc.b_2.p(WebMessagePortBoundaryInterface::class.java, port)
                        as WebMessagePortBoundaryInterface
            }
        }.toTypedArray()

        // Typed payloads give a string for 0 and an array buffer for 1. Any other type yields
        // null, and the message is not delivered.
        val message: o5.c_2? = if (p5.j_2.a.a()) {

            val payload = vc.b_2.p(
                WebMessagePayloadBoundaryInterface::class.java, webMessageBoundaryInterface.messagePayload
            ) as WebMessagePayloadBoundaryInterface

            when(payload.type) {
                0 -> o5.c_2(payload.asString)
                1 -> o5.c_2(payload.asArrayBuffer)
                else -> null
            }
        } else {
            // Without typed payload support only the string data is read.
            o5.c_2(webMessageBoundaryInterface.data)
        }

        if (message != null) {
            val boundaryInterface = vc.b_2.p(
                JsReplyProxyBoundaryInterface::class.java, replyProxy)
                    as IsomorphicObjectBoundaryInterface
            // An existing peer is reused. The a7.n_2 wrapper is created only when none exists.
            val replyProxy = boundaryInterface.getOrCreatePeer(a7.n_2(boundaryInterface, 5))
                    as p5.f_2

            (target as o5.d_2).onPostMessage(webView, message, sourceOrigin, isMainFrame, replyProxy)
        }
    }

    /**
     * All arguments are ignored.
     */
    override fun zza(
        flag: Boolean,
        code: Int,
        first: String?,
        second: String?
    ) {
        (target as d7.i_2).c?.zzaa()

    }

    override fun zzb(any: Any?) {
        val generator = target as l7.f_2
        f7.h_2.b("Initialized webview successfully for SDKCore.")

        if (s_2.d.c.zza(zzbbw.zziO) as Boolean) {
            l8.b_2.Q(generator.t, "sgs",
                Pair("se", "query_g"),
                Pair("ad_format", "BANNER"),
                Pair("rtype", Integer.toString(6)),
                Pair("scar", "true"),
                Pair("sgi_rn", Integer.toString(generator.L.get())))
            // K is set only here and only when zziO is on. Once set, zza stops retrying.
            generator.K.set(true)
        }
    }
}
