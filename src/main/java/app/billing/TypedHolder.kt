package app.billing

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.ResultReceiver
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.v0_2
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.work.impl.WorkDatabase
import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.android.gms.common.api.internal.l0_2
import com.google.android.gms.internal.ads.zzbbw
import com.google.android.gms.internal.ads.zzbzo
import com.google.android.gms.internal.ads.zzdff
import com.google.android.gms.internal.ads.zzftm
import com.google.android.gms.internal.ads.zzftn
import com.google.android.gms.internal.ads.zzgcf
import com.google.android.gms.internal.play_billing.zzc
import com.google.android.gms.internal.play_billing.zzca
import com.sc.scorecreator.MainActivity
import com.sc.scorecreator.R
import com.sc.scorecreator.RestoreActivity
import com.sc.scorecreator.SongImportingActivity
import app.loops.SongLibrary
import app.ui3.AppSettings
import app.ui3.CancelListener
import app.common.CallbackHolder
import app.screens.RestoreTask
import app.screens.ScreenController
import app.screens.ScreenSession
import g2.i0
import m.f0_2
import m.y_2
import parcel.c2_2
import parcel.j3_2
import parcel.w1_2
import r.b0_2
import app.compat2.c0_2
import app.compat2.h1_2
import app.compat2.j0_2
import app.compat2.x0_2
import java.lang.reflect.Method
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared callback and helper object: [kind] selects the role an instance plays and
 * [value] holds the object that role works on.
 */
class TypedHolder : a5.d_2, c5.m0_2, zzftn, g.b_2<Any?>, s3.o_2, m.k, zzgcf<Any?>, w1_2, y_2, CancelListener, c2_2 {
    @JvmField
    val kind: Int

    @JvmField
    var value: Any? = null

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Only a non-empty message.zzb() overwrites overlayState.b, and only while the zzbbw.zzkC flag
     * reads false. Otherwise the previous value is kept.
     */
    override fun zza(message: zzftm) {
        val overlayState = value as l0_2
        if (!TextUtils.isEmpty(message.zzb()) &&
            !(b7.s_2.d.c.zza(zzbbw.zzkC) as Boolean)
        ) {
            overlayState.b = message.zzb()
        }
        // Codes not listed here change nothing beyond the step above.
        when (message.zza()) {
            8152 -> {
                val params = HashMap<String?, String?>()
                // Each event is handed to the zzbzo.zze executor rather than run here, so the
                // callback returns before the event is sent.
                zzbzo.zze.execute(
                    SongDownloadTask(
                        overlayState, "onLMDOverlayOpened",
                        params,
                        4,
                        false
                    )
                )
            }
            8160, 8161, 8162 -> {
                val params = HashMap<String?, String?>()
                // The three failure codes share one event, and the code is passed through as the
                // "error" parameter to tell them apart.
                params["error"] = message.zza().toString()
                zzbzo.zze.execute(
                    SongDownloadTask(
                        overlayState, "onLMDOverlayFailedToOpen",
                        params,
                        4,
                        false
                    )
                )
            }
            8153 -> {
                val params = HashMap<String?, String?>()
                zzbzo.zze.execute(
                    SongDownloadTask(
                        overlayState, "onLMDOverlayClicked",
                        params,
                        4,
                        false
                    )
                )
            }
            8155 -> {
                val params = HashMap<String?, String?>()
                zzbzo.zze.execute(
                    SongDownloadTask(
                        overlayState, "onLMDOverlayClose",
                        params,
                        4,
                        false
                    )
                )
            }
            // This code clears all three overlay fields, so the next message starts from an empty
            // state.
            8157 -> {
                overlayState.b = null
                overlayState.c = null
                overlayState.a = false
            }
        }
    }

    /**
     * request is not kept. Only the product list is stored, under kind 9.
     */
    constructor(request: e6.h_2?, productList: ArrayList<*>?) {
        this.kind = 9
        value = productList
    }

    constructor(o: Any?, kind: Int) {
        this.kind = kind
        value = o
    }

    /**
     * Kind 23 gets an r.y_2 map and kind 24 a HashMap. Every other kind gets a counter starting at
     * 0.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            23 -> value = r.y_2<Any?, Any?>()
            24 -> value = HashMap<Any?, Any?>()
            else -> value = AtomicInteger(0)
        }
    }

    constructor(`val`: Boolean) {
        kind = 12
        value = AtomicBoolean(`val`)
    }

    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory) {
        kind = 2
        value = p4.c_2(
            store, factory,
            p4.a_2.b
        )
    }

    override fun zza(th: Throwable) {
        (value as zzdff).zzb(th.message)
    }

    /**
     * Each builder field starts as r("") or r(EMPTY_MAP) and is replaced by s(...) only for keys
     * that are present and not JSON null.
     */
    @Throws(JSONException::class)
    constructor(jSONObject: JSONObject, reference: com.google.firebase.storage.i_2) {
        this.kind = 5
        val builder = b7.o_2()
        builder.a = com.google.firebase.storage.f_2.r("")
        builder.b = com.google.firebase.storage.f_2.r("")
        builder.c = com.google.firebase.storage.f_2.r("")
        builder.d = com.google.firebase.storage.f_2.r("")
        builder.e = com.google.firebase.storage.f_2.r("")
        builder.f = com.google.firebase.storage.f_2.r<Any?>(Collections.EMPTY_MAP)
        value = builder
        jSONObject.optString("generation")
        jSONObject.optString("name")
        jSONObject.optString("bucket")
        jSONObject.optString("metageneration")
        jSONObject.optString("timeCreated")
        jSONObject.optString("updated")
        jSONObject.optLong("size")
        jSONObject.optString("md5Hash")
        if (jSONObject.has("metadata") && !jSONObject.isNull("metadata")) {
            val jSONObject2 = jSONObject.getJSONObject("metadata")
            val keys = jSONObject2.keys()
            while (keys.hasNext()) {
                val next = keys.next()
                // getString turns numbers and booleans into their text form, so every metadata
                // value is stored as a String.
                val string = jSONObject2.getString(next)
                // The builder starts with Collections.EMPTY_MAP, which rejects put, so a HashMap
                // is swapped in before the first key is written.
                if (!(builder.f as com.google.firebase.storage.f_2<*>).b) {
                    builder.f = com.google.firebase.storage.f_2.s(HashMap<Any?, Any?>())
                }
                ((builder.f as com.google.firebase.storage.f_2<*>).c as MutableMap<Any?, Any?>).put(next, string)
            }
        }
        var optionalString: String?
        optionalString = getOptionalString(jSONObject, "contentType")
        if (optionalString != null) {
            builder.a = com.google.firebase.storage.f_2.s<Any?>(optionalString)
        }
        optionalString = getOptionalString(jSONObject, "cacheControl")
        if (optionalString != null) {
            builder.b = com.google.firebase.storage.f_2.s<Any?>(optionalString)
        }
        optionalString = getOptionalString(jSONObject, "contentDisposition")
        if (optionalString != null) {
            builder.c = com.google.firebase.storage.f_2.s<Any?>(optionalString)
        }
        optionalString = getOptionalString(jSONObject, "contentEncoding")
        if (optionalString != null) {
            builder.d = com.google.firebase.storage.f_2.s<Any?>(optionalString)
        }
        optionalString = getOptionalString(jSONObject, "contentLanguage")
        if (optionalString != null) {
            builder.e = com.google.firebase.storage.f_2.s<Any?>(optionalString)
        }
    }

    fun noOp() {
    }

    /**
     * The menu's own close step runs first, and then the presenter's e callback, if set, is told.
     */
    override fun a(menu: m.m_2, z: Boolean) {
        if (menu is f0_2) menu.z.k().c(false)
        val callback: y_2? = (value as n.j_2).e
        callback?.a(menu, z)
    }

    /**
     * view.left minus params.a.left minus leftMargin. For example, left 100, a.left 8 and margin 4
     * give 88.
     */
    override fun b(view: View): Int {
        val params = view.layoutParams as c5.t_2
        return view.left - (view.layoutParams as c5.t_2).a.left - params.leftMargin
    }

    override fun c(menu: m.m_2, item: m.o_2) {
        val helper = value as m.g_2
        val handler: Handler = helper.f
        // A null token removes every pending callback, so only the latest hover can fire.
        handler.removeCallbacksAndMessages(null)
        val items = helper.q
        val size = items.size
        var index = 0
        // Linear search for the entry whose menu is the hovered one. The index is -1 when no entry
        // matches.
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (items[index] as m.f_2).b) {
                break
            }
            index++
        }
        if (index == -1) return
        index++
        // The entry after the hovered menu, if any.
        val nextEntry: m.f_2? =
            if (index < items.size) items[index] as m.f_2 else null
        // The menu is the token, so e() can cancel this callback by menu. The 200 ms delay lets a
        // quick move to another item cancel it first.
        handler.postAtTime(DelayedAction(this, nextEntry, item, menu, 3), menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun d(obj: Any?) {
        val proxyBillingActivityV2 = value as ProxyBillingActivityV2
        val result = obj as g.a_2
        val intent: Intent? = result.b
        // The response code is read from the result intent. A null intent still yields a code.
        val responseCode = zzc.zzi(intent, "ProxyBillingActivityV2").a
        val receiver: ResultReceiver? = proxyBillingActivityV2.J
        // The receiver gets the intent's extras, or null when there is no intent.
        if (receiver != null) receiver.send(responseCode, if (intent == null) null else intent.extras)
        val resultCode: Int = result.a
        // Logs unless the activity result is RESULT_OK (-1) and the response code is 0.
        if (resultCode != -1 || responseCode != 0)
            zzc.zzn("ProxyBillingActivityV2",
                "External offer dialog finished with resultCode: $resultCode and billing's responseCode: $responseCode")
        // Finishes on every outcome, after the receiver has been told.
        proxyBillingActivityV2.finish()
    }

    override fun e(menu: m.m_2, menuItem: MenuItem) {
        (value as m.g_2).f.removeCallbacksAndMessages(menu)
    }

    override fun f(menu: m.m_2) {
        val callbackWrapper = value as j.u_2
        val callback: Window.Callback = callbackWrapper.c
        // Closes the panel when o() is true. Otherwise the menu is reported as opened only if
        // onPreparePanel agrees.
        if (callbackWrapper.b.a.o())
            callback.onPanelClosed(108, menu)
        else if (callback.onPreparePanel(0, null, menu))
            callback.onMenuOpened(108, menu)
    }

    override fun g(): Int {
        return (value as c5.s_2).s()
    }

    override fun h(menu: m.m_2): Boolean {
        val presenter = value as n.j_2
        // The presenter's own menu c is never forwarded to the callback.
        if (menu === presenter.c) return false
        val callback: y_2? = presenter.e
        if (callback != null) return callback.h(menu)
        return false
    }

    override fun i() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Codes without a name, such as 9, log an empty message.
     */
    override fun j(i: Int, t: Any?) {
        val code = when (i) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Codes 6, 7 and 8 are logged as errors with the throwable. All others are debug logs
        // without it.
        if (i != 6 && i != 7 && i != 8) {
            Log.d(
                "ProfileInstaller",
                code
            )
        } else {
            Log.e(
                "ProfileInstaller",
                code,
                t as Throwable?
            )
        }
        (value as ProfileInstallReceiver).setResultCode(i)
    }

    override fun k(menu: m.m_2, menuItem: MenuItem): Boolean {
        return false
    }

    override fun l(): Int {
        val layoutManager = value as c5.s_2
        return layoutManager.f - layoutManager.t()
    }

    override fun onCancel() {
        when (kind) {
            25 -> ((value as CallbackHolder).owner as ScreenController).activity.finish()
            27 -> {
                val restoreTask = value as RestoreTask
                (restoreTask.callback.target as RestoreActivity).waitingLayout.visibility = View.GONE
                val activity = restoreTask.callback.target as RestoreActivity
                activity.busy = false
                activity.finish()
            }
            28 -> {
                (value as ScreenSession).activity.finish()
            }
            else -> (value as SongImportingActivity).finish()
        }
    }

    /**
     * Returns the insets with the top inset set to 0 when a status guard is present and J is
     * false. Otherwise the insets pass through unchanged.
     */
    override fun o(view: View, windowInsetsCompat: h1_2): h1_2 {
        var result: h1_2 = windowInsetsCompat
        val originalTop = windowInsetsCompat.d()
        val delegate = value as j.q_2
        val context: Context = delegate.d
        var newTop = windowInsetsCompat.d()
        val actionModeView: View? = delegate.x
        val guardVisible: Boolean
        if (actionModeView != null &&
            actionModeView.layoutParams is ViewGroup.MarginLayoutParams) {
            val marginLayoutParams =
                delegate.x.layoutParams as ViewGroup.MarginLayoutParams
            val layoutChanged: Boolean
            if (delegate.x.isShown) {
                if (delegate.e0 == null) {
                    delegate.e0 = Rect()
                    delegate.f0 = Rect()
                }
                val rect: Rect = delegate.e0
                val rect2: Rect = delegate.f0
                // rect starts as the raw insets. If the reflective call is missing or fails, these
                // raw values become the margins.
                rect.set(windowInsetsCompat.b(), windowInsetsCompat.d(), windowInsetsCompat.c(), windowInsetsCompat.a())
                val overlayLayout: ViewGroup = delegate.C
                val computeFitSystemWindows: Method? = j3_2.a
                if (computeFitSystemWindows != null) {
                    try {
                        computeFitSystemWindows.invoke(overlayLayout, rect, rect2)
                    } catch (e: Exception) {
                        Log.d("ViewUtils", "Could not invoke computeFitSystemWindows", e)
                    }
                }
                val topMargin = rect.top
                val left = rect.left
                val right = rect.right
                val rootInsets: h1_2? = c0_2.a(delegate.C)
                val leftInset = if (rootInsets == null) 0 else rootInsets.b()
                val rightInset = if (rootInsets == null) 0 else rootInsets.c()
                val marginsChanged: Boolean
                // Margins are written only when they differ, so setLayoutParams, which requests a
                // new layout, runs only on a real change.
                if (marginLayoutParams.topMargin == topMargin
                    && marginLayoutParams.leftMargin == left
                    && marginLayoutParams.rightMargin == right
                ) {
                    marginsChanged = false
                } else {
                    marginLayoutParams.topMargin = topMargin
                    marginLayoutParams.leftMargin = left
                    marginLayoutParams.rightMargin = right
                    marginsChanged = true
                }
                // Status bar guard view sits behind the status bar above the action mode view.
                if (topMargin > 0 && delegate.E == null) {
                    delegate.E = View(context)
                    delegate.E.visibility = View.GONE
                    // Gravity TOP | LEFT
                    val layoutParams =
                        FrameLayout.LayoutParams(-1, marginLayoutParams.topMargin, 51)
                    layoutParams.leftMargin = leftInset
                    layoutParams.rightMargin = rightInset
                    // Index -1 appends the guard as the last child of C.
                    delegate.C.addView(delegate.E, -1, layoutParams)
                } else if (delegate.E != null) {
                    val layoutParams2 = delegate.E.layoutParams as ViewGroup.MarginLayoutParams
                    if (layoutParams2.height != marginLayoutParams.topMargin
                        || layoutParams2.leftMargin != leftInset
                        || layoutParams2.rightMargin != rightInset
                    ) {
                        layoutParams2.height = marginLayoutParams.topMargin
                        layoutParams2.leftMargin = leftInset
                        layoutParams2.rightMargin = rightInset
                        delegate.E.setLayoutParams(layoutParams2)
                    }
                }
                val statusGuard: View? = delegate.E
                val hasGuard = statusGuard != null
                // The color is chosen only while the guard is not yet visible, so it follows the
                // light-status-bar flag at the moment it is shown.
                if (statusGuard != null && statusGuard.visibility != View.VISIBLE) {
                    // 0x2000 marks a light status bar.
                    val color =
                        if ((statusGuard.windowSystemUiVisibility and 0x2000) != 0) i3.b_2.getColor(
                            context,
                            R.color.abc_decor_view_status_guard_light
                        ) else i3.b_2.getColor(
                            context,
                            R.color.abc_decor_view_status_guard
                        )
                    statusGuard.setBackgroundColor(color)
                }
                if (!delegate.J && hasGuard) {
                    newTop = 0
                }
                guardVisible = hasGuard
                layoutChanged = marginsChanged
            } else if (marginLayoutParams.topMargin != 0) {
                marginLayoutParams.topMargin = 0
                guardVisible = false
                layoutChanged = true
            } else {
                guardVisible = false
                layoutChanged = false
            }
            if (layoutChanged) {
                delegate.x.setLayoutParams(marginLayoutParams)
            }
        } else {
            guardVisible = false
        }
        val statusGuard: View? = delegate.E
        if (statusGuard != null) {
            // Visibility is set after the color, on every pass, so a guard left from an earlier
            // pass is hidden when not needed.
            statusGuard.visibility = if (guardVisible) View.VISIBLE else View.GONE
        }
        // The insets are rebuilt only when the top changed. API 30 and up uses s3.y0_2, and older
        // versions use x0_2.
        if (originalTop != newTop) {
            val builder: x0_2 = if (Build.VERSION.SDK_INT >= 30) {
                s3.y0_2(windowInsetsCompat)
            } else {
                x0_2(windowInsetsCompat)
            }
            builder.f(
                k3.b_2.b(
                    windowInsetsCompat.b(),
                    newTop,
                    windowInsetsCompat.c(),
                    windowInsetsCompat.a()
                )
            )
            result = builder.b()
        }
        return j0_2.d(view, result)
    }

    override fun onDismiss() {
        (value as MainActivity).overlayView.visibility = View.GONE
    }

    override fun r(i: Int): View {
        return (value as c5.s_2).o(i)
    }

    /**
     * view.right plus params.a.right plus rightMargin. For example, right 200, a.right 8 and
     * margin 4 give 212.
     */
    override fun s(view: View): Int {
        val params = view.layoutParams as c5.t_2
        return view.right + (view.layoutParams as c5.t_2).a.right + params.rightMargin
    }

    /** Adds [obj] under [key], turning several values for one key into a set. */
    fun putMerged(key: Any?, obj: Any?) {
        var obj: Any? = obj
        val scopeMap = value as r.y_2<Any?, Any?>
        // A negative d means the key is absent. Its inverse is the slot to insert at, so d = -4
        // gives slot 3.
        val d = scopeMap.d(key)
        val i2: Int
        if (d < 0) {
            i2 = 1
        } else {
            i2 = 0
        }
        val existing: Any?
        if (i2 != 0) {
            existing = null
        } else {
            existing = scopeMap.c[d]
        }
        if (existing != null) {
            // A value already in a set is added to the set. A different single value turns both
            // into a new set. The identical object is left as is.
            if (existing is b0_2<*>) {
                (existing as b0_2<Any?>).a(obj)
                obj = existing
            } else if (existing !== obj) {
                val set = b0_2<Any?>()
                set.a(existing)
                set.a(obj)
                obj = set
            } else {
                obj = existing
            }
        }
        if (i2 != 0) {
            // A negative index encodes the free slot to insert at.
            val i3: Int = d.inv()
            scopeMap.b[i3] = key
            scopeMap.c[i3] = obj
            return
        }
        scopeMap.c[d] = obj
    }

    fun updateSelectionCursor(
        input: m2.t_2,
        position: Long,
        flag: Boolean,
        adjustment: com.google.firebase.storage.l_2
    ) {
        val manager = value as g0.l0_2
        if (i0.b(
                g0.l0_2.a(
                    manager,
                    input,
                    position,
                    flag,
                    false,
                    adjustment,
                    false
                )
            )
        ) {
            manager.n(c0.v0_2.Cursor)
        } else {
            manager.n(c0.v0_2.Selection)
        }
    }

    fun offsetPath(f: Float, f2: Float, j: Long) {
        val canvas: g1.p_2 = (value as v0_2).j()
        canvas.n(f1.c_2.d(j), f1.c_2.e(j))
        canvas.a(f, f2)
        canvas.n(-f1.c_2.d(j), -f1.c_2.e(j))
    }

    /** Removes [o] from every entry, dropping entries that end up empty. */
    fun removeAllValues(o: Any?) {
        val scopeMap = value as r.y_2<Any?, Any?>
        val metadata: LongArray = scopeMap.a
        // Fewer than two metadata longs means there is no group to scan.
        val lastGroup = metadata.size - 2
        if (lastGroup >= 0) {
            var group = 0
            while (true) {
                var slots = metadata[group]
                // Skip groups without any occupied slot.
                if ((slots.inv() shl 7) and slots and -9187201950435737472L != -9187201950435737472L) {
                    // This is 8 for every group except the last, which gives 7. With lastGroup 2,
                    // group 0 gives 8 - (1 ushr 31) = 8 and group 2 gives 8 - (-1 ushr 31) = 7.
                    val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
                    for (slot in 0 until slotCount) {
                        // A slot is visited only when its low byte is below 128. The shift at the
                        // end of the loop brings the next slot's byte down.
                        if ((slots and 0xffL) < 128L) {
                            val index = (group shl 3) + slot
                            val entry = scopeMap.c[index]
                            val removed: Boolean
                            if (entry is b0_2<*>) {
                                val set = entry as b0_2<Any?>
                                // A set emptied by this removal drops its whole entry. A single
                                // value is dropped only when it is the identical object.
                                set.j(o)
                                removed = set.g()
                            } else {
                                removed = entry === o
                            }
                            if (removed) scopeMap.h(index)
                        }
                        slots = slots shr 8
                    }
                    // A count other than 8 marks the last group, so scanning ends here.
                    if (slotCount != 8) return
                }
                if (group == lastGroup) return
                group++
            }
        }
    }

    override fun zzb(obj: Any?) {
        (value as zzdff).zza(obj as l7.n_2)
    }

    fun moveTo(f: Float, f2: Float) {
        val b = value as v0_2
        val d: g1.p_2 = b.j()
        d.n(f, f2)
    }

    /**
     * Boxes primitive arrays so that every stored value is an object type, for example IntArray
     * [1, 2] becomes Array<Int?> [1, 2].
     */
    fun copyBoxedArrays(hashMap: HashMap<String?, Any?>) {
        for (next in hashMap.entries) {
            val key = next.key
            val value2 = next.value
            val map = value as MutableMap<String?, Any?>
            // A null value is stored as a null entry, not skipped.
            if (value2 == null) {
                map.put(key, null)
            } else {
                val javaClass: Class<out Any?> = value2.javaClass
                if (javaClass == java.lang.Boolean::class.java || javaClass == Byte::class.javaObjectType || javaClass == Int::class.javaObjectType || javaClass == Long::class.javaObjectType || javaClass == Float::class.javaObjectType || javaClass == Double::class.javaObjectType || javaClass == String::class.java || javaClass == Array<Boolean>::class.java || javaClass == Array<Byte>::class.java || javaClass == Array<Int>::class.java || javaClass == Array<Long>::class.java || javaClass == Array<Float>::class.java || javaClass == Array<Double>::class.java || javaClass == Array<String>::class.java) {
                    map[key] = value2
                } else if (javaClass == BooleanArray::class.java) {
                    val zArr = value2 as BooleanArray?
                    val boolArr = arrayOfNulls<Boolean>(zArr!!.size)
                    for (i in zArr.indices) {
                        boolArr[i] = zArr[i]
                    }
                    map[key] = boolArr
                } else if (javaClass == ByteArray::class.java) {
                    val bArr = value2 as ByteArray?
                    val byteArr = arrayOfNulls<Byte>(bArr!!.size)
                    for (i2 in bArr.indices) {
                        byteArr[i2] = bArr[i2]
                    }
                    map[key] = byteArr
                } else if (javaClass == IntArray::class.java) {
                    val iArr = value2 as IntArray?
                    val intArr = arrayOfNulls<Int>(iArr!!.size)
                    for (i3 in iArr.indices) {
                        intArr[i3] = Integer.valueOf(iArr[i3])
                    }
                    map[key] = intArr
                } else if (javaClass == LongArray::class.java) {
                    val jArr = value2 as LongArray?
                    val jArr2 = arrayOfNulls<Long>(jArr!!.size)
                    for (i4 in jArr.indices) {
                        jArr2[i4] = jArr[i4]
                    }
                    map[key] = jArr2
                } else if (javaClass == FloatArray::class.java) {
                    val fArr = value2 as FloatArray?
                    val floatArr = arrayOfNulls<Float>(fArr!!.size)
                    for (value2 in fArr.indices) {
                        floatArr[value2] = fArr[value2]
                    }
                    map[key] = floatArr
                } else if (javaClass == DoubleArray::class.java) {
                    val dArr = value2 as DoubleArray?
                    val dArr2 = arrayOfNulls<Double>(dArr!!.size)
                    for (value2 in dArr.indices) {
                        dArr2[value2] = dArr[value2]
                    }
                    map[key] = dArr2
                } else {
                    // Any other type, such as Short or Char, throws. Entries visited before it
                    // stay in the map.
                    throw IllegalArgumentException(("Key $key has invalid type $javaClass"))
                }
            }
        }
    }

    companion object {
        @JvmField
        var sharedInstance: TypedHolder? = null

        @JvmStatic
        @Throws(JSONException::class)
        fun getOptionalString(jSONObject: JSONObject, str: String?): String? {
            // Missing keys and JSON null both give null, never the text "null".
            return if (!jSONObject.has(str) || jSONObject.isNull(str)) {
                null
            } else jSONObject.getString(str)
        }

        @JvmStatic
        fun getSharedInstance(): TypedHolder? {
            // Created on the first call with kind 10 around the SongLibrary instance, and reused
            // after that.
            if (sharedInstance == null) {
                sharedInstance = TypedHolder(SongLibrary.getInstance(), 10)
            }
            return sharedInstance
        }

        @JvmStatic
        fun isFolkSongCategory(str: String?): Boolean {
            // Without a context the answer is false and no resources are read.
            if (AppSettings.context == null) {
                return false
            }
            // Compares against localized strings, so the match depends on the current locale.
            return AppSettings.context!!.getString(R.string.english_folk_songs) == str || AppSettings.context!!.getString(
                R.string.german_folk_songs
            ) == str || AppSettings.context!!.getString(R.string.french_folk_songs) == str || AppSettings.context!!.getString(
                R.string.italian_folk_songs
            ) == str || AppSettings.context!!.getString(R.string.spanish_folk_songs) == str || AppSettings.context!!.getString(
                R.string.japanese_folk_songs
            ) == str || AppSettings.context!!.getString(R.string.christmas_songs) == str || AppSettings.context!!.getString(
                R.string.hymns
            ) == str || AppSettings.context!!.getString(R.string.children_songs_for_piano) == str || AppSettings.context!!.getString(
                R.string.folk_songs_for_piano
            ) == str || AppSettings.context!!.getString(R.string.christmas_songs_for_piano) == str || AppSettings.context!!.getString(
                R.string.spanish_songs_for_piano
            ) == str
        }
    }

    fun nextJobSchedulerId(max: Int): Int {
        // Locking on the class serializes every call across all instances.
        synchronized(TypedHolder::class.java) {
            val database = value as WorkDatabase
            database.c()
            val intValue: Int = try {
                val z = database.j().z("next_job_scheduler_id") as Long?
                val current: Int = z?.toInt() ?: 0
                // The stored id wraps from Int.MAX_VALUE to 0. The value returned is the one read
                // before the increment.
                val i = if (current == Int.MAX_VALUE) 0 else current + 1
                database.j().B(z5.c_2("next_job_scheduler_id", i))
                database.h()
                current
            } finally {
                database.f()
            }
            // The value read is returned only if it lies in 0..max.
            if (intValue >= 0 && intValue <= max) {
                return intValue
            }
            // Out of range: restart the sequence.
            (value as WorkDatabase).j().B(z5.c_2("next_job_scheduler_id", 1))
            return 0
        }
    }

    fun setProductList(arrayList: ArrayList<*>) {
        // Empty lists are rejected before any product is read.
        if (arrayList.isEmpty()) throw IllegalArgumentException("Product list cannot be empty.")
        val hashSet = HashSet<Any?>()
        val iterator = arrayList.iterator()
        while (iterator.hasNext()) {
            val product = iterator.next() as e6.r_2
            // Entries whose b is "play_pass_subs" are left out of the same-type check, so "subs"
            // plus "play_pass_subs" passes but "inapp" plus "subs" throws.
            if ("play_pass_subs" != product.b) {
                hashSet.add(product.b)
            }
        }
        if (hashSet.size > 1) {
            throw IllegalArgumentException("All products should be of the same product type.")
        }
        // value is replaced only after both checks pass.
        value = zzca.zzj(arrayList)
    }

    fun buildProductDetails(): b8.i_2 {
        if (value as zzca? == null) {
            throw IllegalArgumentException("Product list must be set to a non empty list.")
        }
        return b8.i_2(this)
    }

    fun setBounds(f: Float, f2: Float, f3: Float, f4: Float) {
        val b = value as v0_2
        val d: g1.p_2 = b.j()
        val c = hb.l0_2.c(
            f1.f_2.d(b.q()) - (f3 + f),
            f1.f_2.b(b.q()) - (f4 + f2)
        )
        // Throws when either computed dimension is negative. d.n(f, f2) runs only when both are
        // zero or more.
        if (f1.f_2.d(c) >= 0.0f && f1.f_2.b(c) >= 0.0f) {
            app.customtabs.ipc.K(c)
            d.n(f, f2)
            return
        }
        throw IllegalArgumentException("Width and height must be greater than or equal to zero")
    }

    fun <T : ViewModel> getViewModel(modelClass: Class<T>): T {
        val kClass = modelClass.kotlin
        val provider = value as p4.c_2
        // Local and anonymous classes have no qualified name, so no key can be formed for them.
        val qualifiedName = kClass.qualifiedName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        // The key is the default-key prefix followed by the class name, so one class maps to one
        // key.
        return provider.i(kClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:$qualifiedName")
    }

    fun copyMetadata(): b7.o_2 {
        val builder = b7.o_2()
        builder.a = com.google.firebase.storage.f_2.r("")
        builder.b = com.google.firebase.storage.f_2.r("")
        builder.c = com.google.firebase.storage.f_2.r("")
        builder.d = com.google.firebase.storage.f_2.r("")
        builder.e = com.google.firebase.storage.f_2.r("")
        builder.f = com.google.firebase.storage.f_2.r<Any?>(Collections.EMPTY_MAP)
        val storageMetadata = value as b7.o_2
        // Defaults are set first. The copy then assigns the source's fields, so builder and source
        // hold the same field objects.
        com.google.android.gms.common.internal.e0_2.h(storageMetadata)
        builder.a = storageMetadata.a
        builder.b = storageMetadata.b
        builder.c = storageMetadata.c
        builder.d = storageMetadata.d
        builder.e = storageMetadata.e
        builder.f = storageMetadata.f
        return builder
    }

    fun flush() {
        (value as m4.n_2).f.I()
    }

    /**
     * Returns true only if o2 was removed, and drops the key once its set becomes empty.
     */
    fun removeValue(o: Any?, o2: Any?): Boolean {
        var g3: Boolean
        val scopeMap = value as r.y_2<Any?, Any?>
        val e: Any? = scopeMap.e(o)
        if (e == null) {
            return false
        }
        if (e is b0_2<*>) {
            val set = e as b0_2<Any?>
            val j: Boolean = set.j(o2)
            if (j && set.g()) {
                scopeMap.g(o)
            }
            return j
        }
        // Single values are compared with equals here, unlike the identity check in
        // removeAllValues.
        if (e == o2) {
            scopeMap.g(o)
            g3 = true
        } else {
            g3 = false
        }
        return g3
    }
}
