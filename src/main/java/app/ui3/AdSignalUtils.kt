package app.ui3

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.graphics.Rect
import android.os.Looper
import android.text.InputFilter
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.compose.ui.platform.LocalContext
import androidx.datastore.preferences.protobuf.ByteString

import app.input.AppUtils
import app.model.CallbackAdapter
import app.model.DispatchAdapter
import app.model.Duration
import app.model.Instrument
import app.model.KeySignature
import app.model.Mood
import app.view.FormViewUtils

import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.ads.zzbbw
import com.google.android.gms.internal.ads.zzfel
import com.google.android.gms.internal.ads.zzfui
import com.google.android.gms.internal.ads.zzfvh
import com.sc.scorecreator.R

import e6.Licensing
import x5.AudioSettings
import z0.ModifierChain
import zb.ActionCallback

import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException

import kotlin.math.ln

import org.json.JSONException
import org.json.JSONObject

abstract class AdSignalUtils {
    abstract fun applyFilters(filters: Array<InputFilter>): Array<InputFilter>
    abstract fun onDisplayChanged(visible: Boolean)
    abstract fun onError(error: Throwable)
    abstract fun onResult(settings: AudioSettings)
    abstract fun onStateChanged(state: Boolean)


    companion object {
        @JvmField
        var libraryLoaded: Boolean = false

        @JvmField
        var libraryLoadError: String? = null

        @JvmStatic
        fun rememberActivityResultLauncher(
            contract: l8.b_2,
            onResult: zb.c_2,
            composer: n0.p_2,
            changed: Int,
        ): e.i_2 {
            com.sc.scorecreator.R(-1408504823)
            n0.d_2.L(contract, composer)
            val currentOnResult = n0.d_2.L(onResult, composer)
            // The key comes from rememberSaveable2 and is cast to String. It keeps the same key
            // across recreation, which the effect uses together with the registry.
            val key = FormViewUtils.rememberSaveable2(arrayOf<Any>(), null, e.b_2.b, composer, 3072, 6) as String
            com.sc.scorecreator.R(1418020823)
            var registryOwner = composer.k(e.g_2.a) as g.h_2?
            if (registryOwner == null) {
                // Unwrap the context chain until a registry owner is found
                var context = composer.k(LocalContext) as Context?
                while (context is ContextWrapper && context !is g.h_2) {
                    context = context.baseContext
                }
                // A ContextWrapper can only survive the loop if it is a g.h_2, so this cast cannot
                // fail.
                registryOwner = if (context is ContextWrapper) context as g.h_2 else null
            }
            composer.p(false)
            if (registryOwner == null) {
                throw IllegalStateException("No ActivityResultRegistryOwner was provided via LocalActivityResultRegistryOwner")
            }
            val registry = registryOwner.b()
            com.sc.scorecreator.R(-1672765924)
            var launcherHolderValue: Any? = composer.G()
            val empty = n0.l_2.a
            // Holder and launcher are created only while their slot holds the n0.l_2.a marker, so
            // one launcher object serves every recomposition.
            if (launcherHolderValue === empty) {
                launcherHolderValue = e.a_2()
                composer.Z(launcherHolderValue)
            }
            val launcherHolder = launcherHolderValue as e.a_2
            composer.p(false)
            com.sc.scorecreator.R(-1672765850)
            var launcherValue: Any? = composer.G()
            if (launcherValue === empty) {
                launcherValue = e.i_2(launcherHolder)
                composer.Z(launcherValue)
            }
            val launcher = launcherValue as e.i_2
            composer.p(false)
            com.sc.scorecreator.R(-1672765582)
            // This effect value is rebuilt when any of the five inputs changes, including a new
            // onResult.
            val keys = composer.f(launcherHolder) or composer.f(registry) or composer.f(key) or composer.f(contract) or composer.f(currentOnResult)
            var effectValue: Any? = composer.G()
            if (keys || effectValue === empty) {
                effectValue = c0.o1_2(launcherHolder, registry, key, contract, currentOnResult, 1)
                composer.Z(effectValue)
            }
            val effect = effectValue as zb.c_2
            composer.p(false)
            // The value wrapping the effect is keyed only on registry, key and contract; a new
            // onResult alone does not replace it.
            val effectKeys = composer.f(registry) or composer.f(key) or composer.f(contract)
            var disposableValue: Any? = composer.G()
            if (effectKeys || disposableValue === empty) {
                disposableValue = n0.e0_2(effect)
                composer.Z(disposableValue)
            }
            composer.p(false)
            return launcher
        }

        @JvmStatic
        fun getNodeCoordinator(
            node: x1.j_2,
            type: Int,
        ): x1.y0_2 {
            // !! throws NullPointerException when a_3.q is null.
            val nodeCoordinator = (node as z0.p_2).a_3.q!!
            // Uses v instead of the coordinator itself only when the coordinator's N0() is this
            // node and z0_2.h accepts the type.
            return if (nodeCoordinator.N0() !== node ||
                !x1.z0_2.h(type)
            ) {
                nodeCoordinator
            } else {
                nodeCoordinator.v!!
            }
        }

        @JvmStatic
        fun requireLayoutCoordinates(node: x1.j_2): x1.y0_2 {
            if (!(node as z0.p_2).a_3.v_3) {
                Licensing.t("Cannot get LayoutCoordinates, Modifier.Node is not attached.")
            }
            // Type 2 is passed to getNodeCoordinator. Attachment is checked both on the node and
            // on the coordinator's N0().
            return getNodeCoordinator(node, 2).let {
                if (!it.N0().v_3) {
                    Licensing.t("LayoutCoordinates is not attached.")
                } else {
                    it
                }
            }
        }

        @JvmStatic
        fun getLayoutNode(node: x1.j_2): x1.b0_2 {
            val coordinator = (node as z0.p_2).a_3.q
                ?: Licensing.u(
                    "Cannot obtain node coordinator. Is the Modifier.Node attached?",
                )
            return coordinator.u
        }

        @JvmStatic
        fun requireOwner(node: x1.j_2): x1.e1_2 =
            getLayoutNode(node).r
                ?: Licensing.u("This node does not have an owner.")

        @JvmStatic
        fun showAlertDialog(
            activity: Activity,
            text: String?,
            listener: CancelListener?,
        ) {
            // A finishing activity gets no dialog, since showing one on a closing window can
            // throw.
            if (activity.isFinishing) {
                return
            }
            AlertDialog.Builder(activity).apply {
                setMessage(text)
                setCancelable(true)
                // The button label is read from AppSettings.appContext, not from the activity.
                setPositiveButton(
                    AppSettings.appContext
                        .getString(R.string.question_ok),
                    CancelClickListener(listener),
                )
            }.create().show()
        }

        @JvmStatic
        fun throwIllegalArgument(message: String) {
            throw IllegalArgumentException(message)
        }

        @JvmStatic
        fun keyboardTypeName(type: Int): String =
            when (type) {
                0 -> "Unspecified"
                1 -> "Text"
                2 -> "Ascii"
                3 -> "Number"
                4 -> "Phone"
                5 -> "Uri"
                6 -> "Email"
                7 -> "Password"
                8 -> "NumberPassword"
                9 -> "Decimal"
                else -> "Invalid"
            }

        @JvmStatic
        fun getBoundingRect(coordinates: v1.p_2): f1.d_2 {
            // The two local corners (a_3, b) and (c, d) are each passed through coordinates.E, and
            // the result is built from those transformed corners.
            val localBounds =
                v1.r0_2.e(
                    coordinates,
                )
            val p0: Long =
                coordinates.E(
                    android.support.v4.media.session.a_2.c(
                        localBounds.a_3,
                        localBounds.b,
                    ),
                )
            val p1: Long =
                coordinates.E(
                    android.support.v4.media.session.a_2.c(localBounds.c, localBounds.d),
                )
            return f1.d_2(
                f1.c_2.d(p0),
                f1.c_2.e(p0),
                f1.c_2.d(p1),
                f1.c_2.e(p1),
            )
        }

        @JvmStatic
        fun createOverlayLayoutParams(): WindowManager.LayoutParams =
            WindowManager
                .LayoutParams(
                    -2,
                    -2,
                    0,
                    0,
                    -2,
                ).apply {
                    flags = b7.s_2.d.c.zza(zzbbw.zzhj) as Int
                    type = 2
                    gravity = 8388659
                }

        @JvmStatic
        fun getClickSignals(
            value: String?,
            context: Context?,
            point: Point,
            point2: Point,
        ): JSONObject? {
            // Always returns this object, never null. If filling it fails, the error is logged and
            // the object may come back partly filled.
            val result = JSONObject()
            try {
                val clickPoint =
                    try {
                        JSONObject().apply {
                            // x/y come from point2 and start_x/start_y from point, each passed
                            // through b7.q_2.f.a.e with the context.
                            put("x", b7.q_2.f.a.e(context, point2.x))
                            put("y", b7.q_2.f.a.e(context, point2.y))
                            put("start_x", b7.q_2.f.a.e(context, point.x))
                            put("start_y", b7.q_2.f.a.e(context, point.y))
                        }
                    } catch (e: JSONException) {
                        f7.h_2.e(
                            "Error occurred while putting signals into JSON object.",
                            e,
                        )
                        // When the point JSON fails, the asset id is still added, with click_point
                        // set to null.
                        null
                    }
                result.put("click_point", clickPoint)
                result.put("asset_id", value)
            } catch (e2: Exception) {
                f7.h_2.e("Error occurred while grabbing click signals.", e2)
            }
            return result
        }

        @JvmStatic
        fun getAssetViewsSignals(
            context: Context?,
            map: Map<String, WeakReference<*>>?,
            map2: Map<String, *>?,
            view: View?,
            scaleType: ImageView.ScaleType?,
        ): JSONObject {
            val result = JSONObject()
            // A null map or null view returns an empty object.
            if (map != null && view != null) {
                val adViewLocation = IntArray(2)
                view.getLocationOnScreen(adViewLocation)
                for ((key, value) in map) {
                    // An entry whose reference has been cleared is skipped without a key.
                    val assetView = value.get() as View?
                    if (assetView != null) {
                        val assetLocation = IntArray(2)
                        assetView.getLocationOnScreen(assetLocation)
                        val assetInfo = JSONObject()
                        val frame = JSONObject()
                        try {
                            frame.put("width", b7.q_2.f.a.e(context, assetView.measuredWidth))
                            frame.put(
                                "height",
                                b7.q_2.f.a.e(context, assetView.measuredHeight),
                            )
                            // Positions are screen offsets from the ad view's screen location, so
                            // they are relative to the ad view, not the window.
                            frame.put("x", b7.q_2.f.a.e(context, assetLocation[0] - adViewLocation[0]))
                            frame.put("y", b7.q_2.f.a.e(context, assetLocation[1] - adViewLocation[1]))
                            frame.put("relative_to", "ad_view")
                            assetInfo.put("frame", frame)
                            val rect = Rect()
                            val visibleBounds =
                                if (assetView.getLocalVisibleRect(rect)) {
                                    getRectSignals(context, rect)
                                } else {
                                    JSONObject().apply {
                                        put("width", 0)
                                        put("height", 0)
                                        put(
                                            "x",
                                            b7.q_2.f.a.e(
                                                context,
                                                assetLocation[0] - adViewLocation[0],
                                            ),
                                        )
                                        put(
                                            "y",
                                            b7.q_2.f.a.e(
                                                context,
                                                assetLocation[1] - adViewLocation[1],
                                            ),
                                        )
                                        put("relative_to", "ad_view")
                                    }
                                }
                            assetInfo.put("visible_bounds", visibleBounds)
                            // Only the "3010" asset gets the matrix, layout type, view path and
                            // scale type fields, each behind its own config flag.
                            if (key == "3010") {
                                if (b7.s_2.d.c.zza(zzbbw.zzhe) as Boolean) {
                                    assetInfo.put("mediaview_graphics_matrix", assetView.matrix.toShortString())
                                }
                                if (b7.s_2.d.c.zza(zzbbw.zzhf) as Boolean) {
                                    val layoutParams = assetView.layoutParams
                                    assetInfo.put(
                                        "view_width_layout_type",
                                        getLayoutType(layoutParams.width) -
                                            1,
                                    )
                                    assetInfo.put(
                                        "view_height_layout_type",
                                        getLayoutType(layoutParams.height) -
                                            1,
                                    )
                                }
                                if (b7.s_2.d.c.zza(zzbbw.zzhg) as Boolean) {
                                    val arrayList = ArrayList<Any>()
                                    arrayList.add(assetView.id)
                                    var parent: ViewParent? = assetView.parent
                                    // Ids are collected from the asset upward through every View
                                    // parent and joined as asset/parent/grandparent; views without
                                    // an id contribute View.NO_ID (-1).
                                    while (parent is View) {
                                        arrayList.add(parent.id)
                                        parent = parent.parent
                                    }
                                    assetInfo.put(
                                        "view_path",
                                        TextUtils.join("/", arrayList),
                                    )
                                }
                                scaleType?.let {
                                    assetInfo.put("mediaview_scale_type", it.ordinal)
                                }
                            }
                            if (assetView is TextView) {
                                assetInfo.put("text_color", assetView.currentTextColor)
                                assetInfo.put("font_size", assetView.textSize.toDouble())
                                assetInfo.put("text", assetView.text)
                            }
                            assetInfo.put(
                                "is_clickable",
                                map2 != null && map2.containsKey(key) && assetView.isClickable,
                            )
                            result.put(key, assetInfo)
                        } catch (e: JSONException) {
                            f7.h_2.g("Unable to get asset views information")
                        }
                    }
                }
            }
            return result
        }

        @JvmStatic
        fun getLockScreenSignals(
            context: Context?,
            view: View?,
        ): JSONObject =
            JSONObject().apply {
                if (view != null) {
                    try {
                        // Resolves the shared ad utilities before the static lookup
                        a7.q_2.B.c
                        put(
                            "can_show_on_lock_screen",
                            e7.r0_2.C(view),
                        )
                        // With a null context, or no KeyguardManager, is_keyguard_locked reports
                        // false.
                        val keyguardManager = context?.getSystemService("keyguard") as? KeyguardManager
                        put(
                            "is_keyguard_locked",
                            keyguardManager != null && keyguardManager.isKeyguardLocked,
                        )
                    } catch (e: JSONException) {
                        f7.h_2.g("Unable to get lock screen information")
                    }
                }
            }

        @JvmStatic
        fun getScrollViewSignals(view: View?): JSONObject {
            val result = JSONObject()
            if (view != null) {
                try {
                    // The flag selects the test: with it on, any ScrollView ancestor counts. With
                    // it off, the view must sit in an AdapterView that returns a position for it
                    // other than -1. Both write the same key.
                    if (b7.s_2.d.c.zza(zzbbw.zzhd) as Boolean) {
                        // Resolves the shared ad utilities before the parent lookup
                        a7.q_2.B.c
                        var parent: ViewParent? = view.parent
                        while (parent != null && parent !is ScrollView) {
                            parent = parent.parent
                        }
                        result.put("contained_in_scroll_view", parent != null)
                        return result
                    }
                    // Resolves the shared ad utilities before the parent lookup
                    a7.q_2.B.c
                    var value: ViewParent? = view.parent
                    while (value != null && value !is AdapterView<*>) {
                        value = value.parent
                    }
                    val position = if (value == null) -1 else (value as AdapterView<*>).getPositionForView(view)
                    result.put("contained_in_scroll_view", position != -1)
                } catch (caughtException: Exception) {
                }
            }
            return result
        }

        @JvmStatic
        fun getNativeAdViewSignals(
            context: Context?,
            view: View?,
        ): JSONObject =
            JSONObject().apply {
                if (view != null) {
                    try {
                        val viewLocation = IntArray(2)
                        view.getLocationOnScreen(viewLocation)
                        // Starts from the view's own measured size and narrows it to the smallest
                        // measured size among its ViewGroup ancestors. A 500-wide view inside a
                        // 320-wide parent reports 320.
                        var maxVisibleWidth = IntArray(2) { view.measuredWidth }[0]
                        var maxVisibleHeight = IntArray(2) { view.measuredHeight }[1]
                        var parent = view.parent
                        while (parent is ViewGroup) {
                            maxVisibleWidth = Math.min(parent.measuredWidth, maxVisibleWidth)
                            maxVisibleHeight = Math.min(parent.measuredHeight, maxVisibleHeight)
                            parent = (parent as ViewParent).parent
                        }
                        JSONObject().apply {
                            put("width", b7.q_2.f.a.e(context, view.measuredWidth))
                            put("height", b7.q_2.f.a.e(context, view.measuredHeight))
                            put("x", b7.q_2.f.a.e(context, viewLocation[0]))
                            put("y", b7.q_2.f.a.e(context, viewLocation[1]))
                            put("maximum_visible_width", b7.q_2.f.a.e(context, maxVisibleWidth))
                            put("maximum_visible_height", b7.q_2.f.a.e(context, maxVisibleHeight))
                            put("relative_to", "window")
                        }.let {
                            put("frame", it)
                        }
                        val rect = Rect()
                        // Unlike the asset views, bounds here are global, so the fallback and the
                        // frame use window coordinates.
                        val visibleBounds =
                            if (view.getGlobalVisibleRect(rect)) {
                                getRectSignals(context, rect)
                            } else {
                                JSONObject().apply {
                                    put("width", 0)
                                    put("height", 0)
                                    put("x", b7.q_2.f.a.e(context, viewLocation[0]))
                                    put("y", b7.q_2.f.a.e(context, viewLocation[1]))
                                    put("relative_to", "window")
                                }
                            }
                        put("visible_bounds", visibleBounds)
                    } catch (caughtException: Exception) {
                        f7.h_2.g("Unable to get native ad view bounding box")
                    }
                    val viewParent = view.parent
                    // getTemplateTypeName is looked up by reflection on the parent. A parent
                    // without it, or one that fails on access or invocation, gives "" and
                    // therefore template type 0.
                    val templateTypeName = if (viewParent != null) {
                        try {
                            (
                                viewParent.javaClass
                                    .getMethod(
                                        "getTemplateTypeName",
                                        *arrayOf<Class<*>>(),
                                    ).invoke(viewParent, *arrayOf())
                            ) as String
                        } catch (unused: NoSuchMethodException) {
                            ""
                        } catch (e3: SecurityException) {
                            f7.h_2.e(
                                "Cannot access method getTemplateTypeName: ",
                                e3
                            )
                            ""
                        } catch (e2: IllegalAccessException) {
                            f7.h_2.e(
                                "Cannot access method getTemplateTypeName: ",
                                e2
                            )
                            ""
                        } catch (e: InvocationTargetException) {
                            f7.h_2.e(
                                "Cannot access method getTemplateTypeName: ",
                                e
                            )
                            ""
                        }
                    } else {
                        ""
                    }
                    try {
                        put(
                            "native_template_type",
                            when (templateTypeName) {
                                "small_template" -> 1
                                "medium_template" -> 2
                                else -> 0
                            },
                        )
                    } catch (e4: JSONException) {
                        f7.h_2.e(
                            "Could not log native template signal to JSON",
                            e4,
                        )
                    }
                    if (b7.s_2.d.c.zza(zzbbw.zzhf) as Boolean) {
                        try {
                            val layoutParams = view.layoutParams
                            put(
                                "view_width_layout_type",
                                getLayoutType(layoutParams.width) -
                                    1,
                            )
                            put(
                                "view_height_layout_type",
                                getLayoutType(layoutParams.height) -
                                    1,
                            )
                        } catch (caughtException2: Exception) {
                            e7.l0_2.k("Unable to get native ad view layout types")
                        }
                    }
                }
            }

        @JvmStatic
        fun isPackageAllowed(
            context: Context?,
            signalsConfig: zzfel,
        ): Boolean =
            if (!signalsConfig.zzN) {
                false
            } else if (b7.s_2.d.c.zza(zzbbw.zzhh) as Boolean) {
                b7.s_2.d.c.zza(zzbbw.zzhk) as Boolean
            } else {
                val zza = b7.s_2.d.c.zza(zzbbw.zzhi) as String
                // An empty list or a null context denies without splitting.
                if (zza.isEmpty() || context == null) {
                    false
                } else {
                    val packageName = context.getPackageName()
                    var result = false
                    // Entries split at ';' must equal the package name exactly; no trimming or
                    // wildcard matching happens here.
                    for (value in zzfvh.zzb(zzfui.zzc(';')).zzc(zza)) {
                        if (value == packageName) {
                            result = true
                            break
                        }
                    }
                    result
                }
            }

        @JvmStatic
        fun isSdkVersionSupported(version: Int): Boolean {
            // With zzdd off every version passes. With it on, versions above 15299999 pass only
            // when zzde is on.
            return if (b7.s_2.d.c.zza(zzbbw.zzdd) as Boolean) {
                (b7.s_2.d.c.zza(zzbbw.zzde) as Boolean) ||
                    version <= 15299999
            } else {
                true
            }
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun getRectSignals(
            context: Context?,
            rect: Rect,
        ): JSONObject =
            JSONObject().apply {
                // Width and height come from the rect's edges; for example Rect(10, 20, 110, 70)
                // gives 100 and 50 before b7.q_2.f.a.e is applied.
                put("width", b7.q_2.f.a.e(context, rect.right - rect.left))
                put("height", b7.q_2.f.a.e(context, rect.bottom - rect.top))
                put("x", b7.q_2.f.a.e(context, rect.left))
                put("y", b7.q_2.f.a.e(context, rect.top))
                put("relative_to", "self")
            }

        @JvmStatic
        fun getLayoutType(layoutParamValue: Int): Int =
            when (layoutParamValue) {
                -1 -> {
                    3
                }

                -2 -> {
                    4
                }

                else -> {
                    2
                }
            }

        @JvmStatic
        fun renderContent(
            state: w.j_2,
            callback: ActionCallback,
            modifier: ModifierChain?,
            layoutConfig: c0.r0_2?,
            composer: n0.p_2,
            changed: Int,
        ) {
            composer.S(645832757)
            var dirty = if ((changed and 6) == 0) (if (composer.f(state)) 4 else 2) or changed else changed
            if ((changed and 0x30) == 0) {
                dirty = dirty or if (composer.h(callback)) 32 else 16
            }
            // The modifier field is forced to 0x180 whatever the caller passed, so the modifier
            // argument never affects skipping.
            dirty = dirty or 0x180
            if ((changed and 0xc00) == 0) {
                dirty = dirty or if (composer.h(layoutConfig)) 2048 else 1024
            }
            var modifierNonNull = modifier
            // The body is skipped only when dirty masked with 0x493 equals 1170 (0x492) and
            // composer.x() is true.
            if ((dirty and 0x493) == 1170 && composer.x()) {
                composer.L()
            } else {
                val uiState = state.a.getValue() as w.i_2
                // For any other state type this registers g0.a_2 as the restart block and returns,
                // so the restart block at the end is not reached on this path.
                if (uiState !is w.h_2) {
                    val block = composer.r()
                    if (block != null) {
                        block.d = g0.a_2(state, callback, layoutConfig, changed)
                        return
                    }
                    return
                }
                val stateChanged = composer.f(uiState)
                var remembered: Any? = composer.G()
                // The w.d_2 wrapper is rebuilt only when uiState changed or nothing is stored yet
                // (n0.l_2.a).
                if (stateChanged || remembered === n0.l_2.a) {
                    remembered = w.d_2(gc.j_2.D(uiState.a))
                    composer.Z(remembered)
                }
                // dirty and 0x1ff0 passes on the callback, modifier and layoutConfig fields but
                // drops the state field.
                w.l_2.c(remembered as w.d_2, callback, layoutConfig, composer, dirty and 0x1ff0)
                modifierNonNull = z0.n_2.a
            }
            val endRestartGroup = composer.r()
            if (endRestartGroup != null) {
                endRestartGroup.d = k0.i_2(state, callback, modifierNonNull, layoutConfig, changed)
            }
        }

        @JvmStatic
        fun renderWithLayout(
            state: w.j_2,
            callback: ActionCallback,
            layoutConfig: c0.r0_2?,
            modifier: ModifierChain?,
            showBackButton: Boolean,
            margins: v0.a_2,
            composer: n0.p_2,
            changed: Int,
        ) {
            composer.S(-84584070)
            var dirty = if ((changed and 6) == 0) (if (composer.f(state)) 4 else 2) or changed else changed
            if ((changed and 0x30) == 0) {
                dirty = dirty or if (composer.h(callback)) 32 else 16
            }
            if ((changed and 0x180) == 0) {
                dirty = dirty or if (composer.h(layoutConfig)) 256 else 128
            }
            dirty = dirty or 0xc00
            // showBackButton goes in the 0x6000 field and margins in 0x30000; the modifier field
            // is forced to 0xc00, as in renderContent.
            if ((changed and 0x6000) == 0) {
                dirty = dirty or if (composer.g(showBackButton)) 16384 else 8192
            }
            if ((0x30000 and changed) == 0) {
                dirty = dirty or if (composer.h(margins)) 131072 else 65536
            }
            val modifierNonNull2: ModifierChain?
            if ((0x12493 and dirty) == 74898 && composer.x()) {
                composer.L()
                modifierNonNull2 = modifier
            } else {
                val modifierNonNull = z0.n_2.a
                val boxMod = if (showBackButton) {
                    r1.y_2.a(modifierNonNull, w.c_2.a, a0.g_2(state, null, 27))
                } else {
                    modifierNonNull
                }
                val maybeCachedBoxMeasurePolicy = z.n_2.e(z0.b_2.a, true)
                val currentCompositeKeyHash = composer.P
                val currentComposer = composer.m()
                val materializedModifier = z0.a_2.c(composer, boxMod)
                val factory0 = x1.g_2.b
                composer.T()
                if (composer.O) {
                    composer.l(factory0)
                } else {
                    composer.c0()
                }
                n0.d_2.P(maybeCachedBoxMeasurePolicy, composer, x1.g_2.e)
                n0.d_2.P(currentComposer, composer, x1.g_2.d)
                val setCompositeKeyHash = x1.g_2.f
                // The composite key hash is written when inserting, or when the stored value
                // differs from composer.P.
                if (composer.O || composer.G() != currentCompositeKeyHash) {
                    p9.c_2.p(currentCompositeKeyHash, composer, currentCompositeKeyHash, setCompositeKeyHash)
                }
                n0.d_2.P(materializedModifier, composer, x1.g_2.c)
                // dirty shr 15 and 0xe moves the margins field down to bits 1-3 for the margins
                // lambda; for example 0x20000 becomes 4.
                margins.invoke(composer, dirty shr 15 and 0xe)
                // renderContent has modifier as its third parameter, so layoutConfig's field
                // (0x380 here) is shifted left by 3 into 0x1c00; state and callback (0x7e) keep
                // their place.
                renderContent(state, callback, null, layoutConfig, composer, (dirty and 0x7e) or ((dirty shl 3) and 0x1c00))
                composer.p(true)
                modifierNonNull2 = modifierNonNull
            }
            val block = composer.r()
            if (block != null) {
                block.d = k0.k1_2(state, callback, layoutConfig, modifierNonNull2, showBackButton, margins, changed)
            }
        }

        @JvmStatic
        fun packFloats(
            val1: Float,
            val2: Float,
        ): Long {
            // val1's raw bits fill the high 32 bits. For example packFloats(1.0f, 2.0f) =
            // 0x3F800000_40000000.
            val i = java.lang.Float.floatToRawIntBits(val1).toLong() shl 32
            // The mask keeps a negative val2 from sign-extending into the high half and
            // overwriting val1.
            val i2 = java.lang.Float.floatToRawIntBits(val2).toLong() and 4294967295L
            return i or i2
        }

        @JvmStatic
        fun addAllNodes(
            target: p0.d_2,
            node: z0.p_2,
        ) {
            val children = getLayoutNode(node).v()
            // A count of 0 or less adds nothing. Otherwise each child's F.f is handed to target.b,
            // starting from index c - 1.
            var index = children.c
            if (index > 0) {
                index--
                val content = children.a_3
                // Children are visited from last to first
                do {
                    target.b((content[index] as x1.b0_2).F.f as z0.p_2)
                } while (--index >= 0)
            }
        }

        @JvmStatic
        fun checkIndexInBounds(
            i: Int,
            list: List<*>,
        ) {
            val i2 = list.size
            // For an empty list the range is 0..-1, so every index throws.
            if (i !in 0..i2 - 1 ) {
                throw IndexOutOfBoundsException("Index $i is out of bounds. The list has $i2 elements.")
            }
        }

        @JvmStatic
        fun checkRangeInBounds(
            i: Int,
            i2: Int,
            list: List<*>,
        ) {
            val i3 = list.size
            // Ordering is checked before the sign, so (-1, -5) throws IllegalArgumentException
            // rather than IndexOutOfBoundsException.
            if (i > i2) {
                throw IllegalArgumentException("Indices are out of order. fromIndex ($i) is greater than toIndex ($i2).")
            }
            if (i < 0) {
                throw IndexOutOfBoundsException("fromIndex ($i) is less than 0.")
            }
            // toIndex is exclusive, so toIndex == size passes. An empty range (i == i2) is
            // accepted at any position from 0 to size.
            if (i2 <= i3) {
                return
            }
            throw IndexOutOfBoundsException("toIndex ($i2) is more than than the list size ($i3)")
        }

        @JvmStatic
        fun getLastOrNull(vector: p0.d_2?): z0.p_2? =
            if (vector == null || vector.k()) {
                null
            } else {
                // Returns the element at c - 1 cast to z0.p_2. A null vector returns null without
                // touching it.
                vector.n(vector.c - 1) as z0.p_2
            }

        @JvmStatic
        fun findPointerInputNode(node: z0.p_2): x1.u_2? {
            // Only a node with bit 2 set in c is searched; any other node gives null.
            if ((node.c and 2) != 0) {
                if (node is x1.u_2) {
                    return node
                }
                if (node is x1.k) {
                    var value = node.x_3
                    while (value != null) {
                        if (value is x1.u_2) {
                            return value
                        }
                        // The loop moves into a value's x_3 only when that value is an x1.k with
                        // bit 2 set, and otherwise moves to f. It returns the first x1.u_2 it
                        // reaches.
                        value = if (value !is x1.k || (value.c and 2) == 0) value.f else value.x_3
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun coerceIn(
            i: Int,
            i2: Int,
            i3: Int,
        ): Int =
            if (i < i2) {
                i2
            } else if (i > i3) {
                i3
            } else {
                i
            }

        @JvmStatic
        fun createComponentFor(
            str: String?,
            str2: String?,
        ): u9.a_2<*> {
            val libraryVersion = ha.a_2(str, str2)
            val hashSet = HashSet<Any>()
            val hashSet2 = HashSet<Any>()
            val hashSet3 = HashSet<Any>()
            hashSet.add(u9.q_2.a(ha.a_2::class.java))
            return u9.a_2(
                null,
                HashSet(hashSet),
                HashSet(hashSet2),
                0,
                1,
                DispatchAdapter(libraryVersion, 27),
                hashSet3,
            )
        }

        @JvmStatic
        fun createListenerHolder(
            looper: Looper?,
            listener: Any?,
            type: String?,
        ): com.google.android.gms.common.api.internal.p_2<*> {
            // The checks run in this order, so with several nulls the listener message is the one
            // thrown.
            Preconditions.checkNotNull(listener, "Listener must not be null")
            Preconditions.checkNotNull(looper, "Looper must not be null")
            Preconditions.checkNotNull(type, "Listener type must not be null")
            return com.google.android.gms.common.api.internal.p_2(
                looper,
                listener,
                type,
            )
        }

        @JvmStatic
        fun escapeBytes(bytes: ByteString): String {
            // The initial capacity is the byte count; escaped bytes take up to four chars, and the
            // builder grows to fit them.
            return StringBuilder(bytes.size()).apply {
                for (i in 0 until bytes.size()) {
                    // Byte is signed, so bytes 0x80-0xFF arrive here as negative ints. They miss
                    // every case and the printable range and fall to the octal branch.
                    val byteAt = bytes.byteAt(i).toInt()
                    when (byteAt) {
                        0x07 -> append("\\a")
                        0x08 -> append("\\b")
                        0x09 -> append("\\t")
                        0x0A -> append("\\n")
                        0x0B -> append("\\v")
                        0x0C -> append("\\f")
                        0x0D -> append("\\r")
                        0x27 -> append("\\'")
                        0x22 -> append("\\\"")
                        0x5C -> append("\\\\")
                        else -> {
                            if (byteAt >= 0x20 && byteAt <= 0x7E) {
                                append(byteAt.toChar())
                            } else {
                                // Octal escape
                                append('\\')
                                // and 3 keeps only the top two bits of the low byte, so negative
                                // values still give exactly three digits: 0xFF (-1) becomes "\377"
                                // and 0x01 becomes "\001".
                                append('0' + (byteAt ushr 6 and 3))
                                append('0' + (byteAt ushr 3 and 7))
                                append('0' + (byteAt and 7))
                            }
                        }
                    }
                }
            }.toString()
        }

        @JvmStatic
        fun joinWithSeparator(
            str2: String?,
            list: List<*>,
        ): String {
            StringBuilder().apply {
                append("")
                // The separator goes before every element but the first. ["a", "b", "c"] with ", "
                // gives "a, b, c"; an empty list gives "" and a null separator is appended as
                // "null".
                list.forEachIndexed { i, it2 ->
                    var value =
                        i + 1
                    if (value > 1) {
                        append(str2)
                    }
                    when (it2) {
                        is CharSequence -> append(it2)
                        is Char -> append(it2)
                        else -> append(it2)
                    }
                }
                append("")
            }.toString().let {
                return it
            }
        }

        @JvmStatic
        fun createComponent(
            str: String?,
            extractor: com.google.firebase.storage.l_2?,
        ): u9.a_2<*> {
            val hashSet = HashSet<Any>()
            val hashSet2 = HashSet<Any>()
            val hashSet3 = HashSet<Any>()
            hashSet.add(u9.q_2.a(ha.a_2::class.java))
            emptyArray<Class<*>>().forEach {
                AppUtils.checkParamNotNull(
                    it,
                    "Null interface",
                )
                hashSet.add(u9.q_2.a(it))
            }
            val dependency = u9.i_2.a(Context::class.java)
            // The check runs before Context is added as a dependency, so a component that itself
            // provides Context is refused.
            require(!hashSet.contains(dependency.a)) { "Components are not allowed to depend on interfaces they themselves provide." }
            hashSet2.add(dependency)
            return u9.a_2(
                null,
                HashSet(hashSet),
                HashSet(hashSet2),
                0,
                1,
                CallbackAdapter(3, str, extractor),
                hashSet3,
            )
        }

        @JvmStatic
        fun halveSize(l: Long): Long {
            // The packed "unspecified" value must be rejected before halving, because halving
            // would turn it into an ordinary-looking size.
            if (l == 9205357640488583168L) {
                throw IllegalStateException("Size is unspecified")
            }
            // Reverses packFloats: the high 32 bits are the first float and the low 32 bits the
            // second, each halved. A packed (100f, 40f) yields 50f and 20f.
            return android.support.v4.media.session.a_2.c(
                java.lang.Float.intBitsToFloat((l shr 32).toInt()) / 2.0f,
                java.lang.Float.intBitsToFloat((l and 4294967295L).toInt()) / 2.0f,
            )
        }

        @JvmStatic
        fun toneChar(
            mood: Mood,
            instrument: Instrument,
        ): Char =
            when (mood.ordinal) {
                0 -> if (instrument == Instrument.TENOR) '\u0404' else ' '
                1 -> '!'
                2 -> ')'
                3 -> '*'
                else -> ' '
            }

        @JvmStatic
        fun getMinDimension(iArr: IntArray): Int =
            Math.min(iArr[2] - iArr[0], iArr[3] - iArr[1])

        @JvmStatic
        fun getGlyphForTone(
            key: KeySignature,
            mood: Mood,
        ): Char =
            when (key.ordinal) {
                0 -> if (mood == Mood.G) '\u02db' else if (mood == Mood.F) '\u02e3' else '\u03bc'
                1 -> if (mood == Mood.G) '\u02dc' else if (mood == Mood.F) '\u02e4' else '\u03bd'
                2 -> if (mood == Mood.G) '\u02dd' else if (mood == Mood.F) '\u02e5' else '\u03be'
                3 -> if (mood == Mood.G) '\u02de' else if (mood == Mood.F) '\u02e6' else '\u03bf'
                4 -> if (mood == Mood.G) '\u02df' else if (mood == Mood.F) '\u02e7' else '\u03c0'
                5 -> if (mood == Mood.G) '\u02e0' else if (mood == Mood.F) '\u02e8' else '\u03c1'
                6 -> if (mood == Mood.G) '\u02e1' else if (mood == Mood.F) '\u02e9' else '\u03c2'
                8 -> if (mood == Mood.G) '\u02eb' else if (mood == Mood.F) '\u02f3' else '\u03b5'
                9 -> if (mood == Mood.G) '\u02ec' else if (mood == Mood.F) '\u02f4' else '\u03b6'
                10 -> if (mood == Mood.G) '\u02ed' else if (mood == Mood.F) '\u02f5' else '\u03b7'
                11 -> if (mood == Mood.G) '\u02ee' else if (mood == Mood.F) '\u02f6' else '\u03b8'
                12 -> if (mood == Mood.G) '\u02ef' else if (mood == Mood.F) '\u02f7' else '\u03b9'
                13 -> if (mood == Mood.G) '\u02f0' else if (mood == Mood.F) '\u02f8' else '\u03ba'
                14 -> if (mood == Mood.G) '\u02f1' else if (mood == Mood.F) '\u02f9' else '\u03bb'
                else -> '\u0000'
            }

        @JvmStatic
        fun encodeLogChar(logValue: Int): String =
            (ln(logValue.toDouble()) / ln(2.0) + 922.0).toInt().toChar().toString()

        @JvmStatic
        fun encodeTwoDigits(value: Int): String {
            return buildString {
                // Only 0 to 99 map one char per decimal digit, each at 912 + digit. 27 gives chars
                // 914 then 919. 100 and above put a value past 921 in the tens position. A
                // negative value gives chars below 912.
                if (value >= 10) {
                    val value2 = 912 + (value / 10)
                    append(value2.toChar())
                }
                val value3 = 912 + (value % 10)
                append(value3.toChar())
            }
        }

        @JvmStatic
        fun getSpecialChar(duration: Duration): Char {
            val dotted = duration.dotted
            val denominator = duration.denominator
            if (dotted) {
                val numerator = duration.numerator
                if (numerator.toInt() == 4 && denominator.toInt() == 4) {
                    return '\u038e'
                }
                if (numerator.toInt() == 2 && denominator.toInt() == 2) {
                    return '\u038f'
                }
            }
            return '\u0000'
        }

        @JvmStatic
        fun getLetterForKey(
            key: KeySignature,
            mood: Mood,
        ): Char {
            if (mood == Mood.NEUTRAL) {
                return '\u0000'
            }
            // Selects by ordinal, as in getGlyphForTone, with the same gap at 7.
            return when (key.ordinal) {
                0 -> if (mood == Mood.G) 'D' else if (mood == Mood.F) 'R' else '\u03ae'
                1 -> if (mood == Mood.G) 'E' else if (mood == Mood.F) 'S' else '\u03af'
                2 -> if (mood == Mood.G) 'F' else if (mood == Mood.F) 'T' else '\u03b0'
                3 -> if (mood == Mood.G) 'G' else if (mood == Mood.F) 'U' else '\u03b1'
                4 -> if (mood == Mood.G) 'H' else if (mood == Mood.F) 'V' else '\u03b2'
                5 -> if (mood == Mood.G) 'I' else if (mood == Mood.F) 'W' else '\u03b3'
                6 -> if (mood == Mood.G) 'J' else if (mood == Mood.F) 'X' else '\u03b4'
                8 -> if (mood == Mood.G) '=' else if (mood == Mood.F) 'K' else '\u03a7'
                9 -> if (mood == Mood.G) '>' else if (mood == Mood.F) 'L' else '\u03a8'
                10 -> if (mood == Mood.G) '?' else if (mood == Mood.F) 'M' else '\u03a9'
                11 -> if (mood == Mood.G) '@' else if (mood == Mood.F) 'N' else '\u03aa'
                12 -> if (mood == Mood.G) 'A' else if (mood == Mood.F) 'O' else '\u03ab'
                13 -> if (mood == Mood.G) 'B' else if (mood == Mood.F) 'P' else '\u03ac'
                14 -> if (mood == Mood.G) 'C' else if (mood == Mood.F) 'Q' else '\u03ad'
                else -> '\u0000'
            }
        }

        @JvmStatic
        fun extractBits(
            i: Int,
            i2: Int,
        ): Int =
            i shr i2 and 31

        @Synchronized
        @JvmStatic
        fun loadNativeLibrary() {
            // Synchronized and idempotent; libraryLoaded is set only after native-lib loads, so if
            // that load throws, the next call tries again.
            if (libraryLoaded) {
                return
            }
            var file: File? = null
            // The custom library is only tried when a custom sound font name is set and the file
            // exists; it is loaded before native-lib.
            if (AppSettings.customSoundFontName != null) {
                file =
                    File(
                        AppSettings.appContext.filesDir,
                        "FluidSynth Custom/libfluidsynth.so",
                    )
            }
            if (file != null && file.exists()) {
                val str = file.absolutePath
                try {
                    System.load(str)
                } catch (th: Throwable) {
                    // A failure of the custom library is recorded, not rethrown, and native-lib is
                    // still loaded afterwards.
                    libraryLoadError = th.message
                }
            }
            System.loadLibrary("native-lib")
            libraryLoaded = true
        }
    }
}
