package app.overlay

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.ads.s_2
import app.model.f1_2
import app.model.o2_2
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel
import com.google.android.gms.common.api.internal.w_2
import com.google.android.gms.internal.ads.zzbbw
import com.google.android.gms.internal.ads.zzdeq
import app.support.l0_2
import app.support.r0_2
import f7.h_2
import kotlin.reflect.KClass

/**
 * One object backs several interfaces, and `kind` picks what the shared callbacks do. In i() and
 * j(), kind 2 logs nothing and every other kind logs to "ProfileInstaller". The accessors that
 * take `o` cast it to f1_2 unchecked, so any other argument throws ClassCastException.
 */
class OverlayLauncher : a5.d_2, ViewModelProvider.Factory, z6.b_2, o2_2, w_2 {
    // Selects which behaviour the shared callbacks use.
    @JvmField
    val kind: Int

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(owner: Any?, kind: Int) {
        this.kind = kind
    }

    /**
     * Fixes kind at 18, which i() and j() treat as a logging kind.
     */
    constructor() {
        kind = 18
        r.e_2(0)
        r.m_2(null)
    }

    private fun ignoreDiagnostic() {}

    private fun ignoreResult(code: Int, data: Any?) {}

    /**
     * Needs a no-arg constructor that can be reached reflectively. The three reflection failures
     * are wrapped in RuntimeException naming the class.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        try {
            return modelClass.getDeclaredConstructor().newInstance()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        } catch (e: InstantiationException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        }
    }

    /**
     * Extras are ignored, so every overload ends in the reflective no-arg path.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return create(modelClass)
    }

    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        return create(modelClass.java, extras)
    }

    override fun c(o: Any?): Boolean {
        return (o as f1_2).e
    }

    override fun e(o: Any?): String? {
        return (o as f1_2).a
    }

    override fun f(o: Any?, value: String?) {
        (o as f1_2).f = value
    }

    override fun g(o: Any?): Long {
        return (o as f1_2).c()
    }

    override fun i() {
        when (kind) {
            2 -> {}
            else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

    override fun j(code: Int, data: Any?) {
        when (kind) {
            2 -> {}
            else -> {
                // Code 9 and unknown codes get an empty message.
                val message = when (code) {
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
                // Failure codes carry the throwable that caused them.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", message)
                } else {
                    // A non-null `data` that is not a Throwable makes this cast throw.
                    Log.e("ProfileInstaller", message, data as Throwable?)
                }
            }
        }
    }

    override fun k(o: Any?): Long {
        return (o as f1_2).b
    }

    override fun l(o: Any?): String? {
        return (o as f1_2).f
    }

    override fun p(o: Any?, value: Boolean) {
        (o as f1_2).e = value
    }

    companion object {
        @JvmField
        var instance: OverlayLauncher? = null

        /**
         * Starts an overlay with given `AdOverlayInfoParcel`.
         * @param context The context used to start an Activity.
         * @param adOverlayInfoParcel The `AdOverlayInfoParcel` describing the overlay.
         * @param canCallOverlayOpened Passed to the overlay as `shouldCallOnOverlayOpened`.
         */
        @JvmStatic
        public fun launchOverlay(
            context: Context,
            adOverlayInfoParcel: AdOverlayInfoParcel,
            canCallOverlayOpened: Boolean,
        ) {
            // Type 4 with no `c` bypasses AdActivity. The click and event listeners fire before
            // the launch, and the launch result is discarded.
            if (adOverlayInfoParcel.t == 4 && adOverlayInfoParcel.c == null) {
                if (adOverlayInfoParcel.b != null) adOverlayInfoParcel.b.onAdClicked()
                val eventListener: zzdeq? = adOverlayInfoParcel.D
                if (eventListener != null) eventListener.zzdG()
                // `d` is dereferenced unconditionally, so it must be non-null on this path.
                val activity: Activity? = adOverlayInfoParcel.d.zzi()
                val params: d7.c_2? = adOverlayInfoParcel.a
                // The returned activity is used only when params exist, request waiting and an
                // activity is available; otherwise the caller's context is used.
                val launchContext: Context = if ((params != null) && params.s && (activity != null)) activity else context
                launchFromParams(launchContext, params, adOverlayInfoParcel.r, params?.r)
                return
            }
            val action = "com.google.android.gms.ads.AdActivity"
            val intent = Intent()
            intent.setClassName(context, action)
            val str = "com.google.android.gms.ads.internal.overlay.useClientJar"
            val clientInfo = adOverlayInfoParcel.v
            intent.putExtra(str, clientInfo.d)
            val str2 = "shouldCallOnOverlayOpened"
            intent.putExtra(str2, canCallOverlayOpened)
            // The whole parcel travels in a one-entry Bundle, and that Bundle is stored under the
            // same key string as the parcel.
            val bundle = Bundle(1)
            val str3 = "com.google.android.gms.ads.inernal.overlay.AdOverlayInfo"
            bundle.putParcelable(str3, adOverlayInfoParcel)
            val str4 = "com.google.android.gms.ads.inernal.overlay.AdOverlayInfo"
            intent.putExtra(str4, bundle)
            // The flag is added only when the context is not an Activity.
            if (context !is Activity) {
                intent.addFlags(268435456)
            }
            r0_2.p(context, intent)
        }

        /**
         * Starts [intent]. When [iswaitForStartResult] is set, the intent's data is opened
         * and the resulting code is reported to [resultListener].
         *
         * @return Whether the Intent has been launched successfully or not.
         */
        @JvmStatic
        public fun launchIntent(
            context: Context,
            intent: Intent,
            listener: d7.a_2?,
            resultListener: d7.m_2?,
            iswaitForStartResult: Boolean,
        ): Boolean {
            // In wait mode the intent's data is opened through r0_2.B instead of starting the
            // intent. Only result code 5 returns true, and a missing activity is reported as 6.
            // `listener` is notified only when B returns normally.
            if (iswaitForStartResult) {
                val data: Uri? = intent.data
                var resultCode: Int
                try {
                    resultCode = r0_2.B(context, data)
                    listener?.zzg()
                } catch (e: ActivityNotFoundException) {
                    h_2.g(e.message)
                    resultCode = 6
                }
                resultListener?.zzb(resultCode)
                if (5 == resultCode) {
                    return true
                }
                return false
            } else {
                // A missing activity reports zza(false). Any other exception propagates, and then
                // neither listener is called.
                try {
                    l0_2.k("Launching an intent: ${intent.toURI()}")
                    r0_2.p(context, intent)
                    listener?.zzg()
                    resultListener?.zza(true)
                    return true
                } catch (e2: ActivityNotFoundException) {
                    h_2.g(e2.message)
                    resultListener?.zza(false)
                    return false
                }
            }
        }

        @JvmStatic
        public fun launchFromParams(
            context: Context,
            params: d7.c_2?,
            listener: d7.a_2?,
            resultListener: d7.m_2?,
        ): Boolean {
            // Null params fail before any listener is called.
            if (params == null) {
                h_2.g("No intent data for launcher overlay.")
                return false
            }
            val d = params.d
            val c = params.c
            val waitForResult = params.s
            val e = params.e
            val b = params.b
            zzbbw.zza(context)
            // A ready-made intent in `q` wins, and the URL, type, package, component and flags are
            // then ignored.
            params.q?.let {
                return launchIntent(context, it, listener, resultListener, waitForResult)
            }
            val intent = Intent()
            if (TextUtils.isEmpty(b)) {
                h_2.g("Open GMSG did not contain a URL.")
                return false
            }
            // Setting data alone clears any type, so the type is set only when `c` is non-empty.
            if (!TextUtils.isEmpty(c)) {
                intent.setDataAndType(Uri.parse(b), c)
            } else {
                intent.data = Uri.parse(b)
            }
            intent.action = "android.intent.action.VIEW"
            if (!TextUtils.isEmpty(d)) {
                intent.setPackage(d)
            }
            if (!TextUtils.isEmpty(e)) {
                // `e` is read as "package/class", and limit 2 splits only at the first slash.
                // "a/b" gives package "a" and class "b"; "a/b/c" gives "a" and "b/c". Text with no
                // slash fails.
                val splitResult = e!!.split("/", limit = 2)
                if (splitResult.size < 2) {
                    h_2.g("Could not parse component name from open GMSG: $e")
                    return false
                }
                intent.setClassName(splitResult[0], splitResult[1])
            }
            val f = params.f
            // Flags are parsed as a decimal Int. Text that is not a number, or overflows Int, logs
            // and adds 0, which leaves the flags unchanged.
            if (!TextUtils.isEmpty(f)) {
                var start = 0
                try {
                    start = f.toInt()
                } catch (e3: NumberFormatException) {
                    h_2.g("Could not parse intent flags.")
                }
                intent.addFlags(start)
            }
            val c2 = zzbbw.zzea
            val config = s_2.d
            val defineOnCustomTab = config.c.zza(c2) as Boolean
            // zzea is checked first, and zzdZ is consulted only when zzea is off.
            if (defineOnCustomTab) {
                intent.addFlags(268435456)
                intent.putExtra("android.support.customtabs.extra.user_opt_out", true)
            } else {
                val c3 = zzbbw.zzdZ
                val defineOnCustomTab2 = config.c.zza(c3) as Boolean
                if (defineOnCustomTab2) {
                    r0_2.D(context, intent)
                }
            }
            // Every built intent ends here, with params.s as the wait flag.
            return launchIntent(context, intent, listener, resultListener, waitForResult)
        }
    }
}
