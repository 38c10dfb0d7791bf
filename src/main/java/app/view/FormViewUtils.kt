package app.view

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.remember
import app.model.Instrument
import app.model.InstrumentTables
import com.google.android.gms.internal.firebase_auth_api.zzaht
import com.google.android.gms.tasks.Task
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth
import com.sc.scorecreator.R
import app.view.c_2
import app.view.d_2
import p9.ListUtils
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

abstract class FormViewUtils {

    open fun getViewOffset(view: View?): Int {
        return 0
    }

    abstract fun clampViewPositionHorizontal(view: View?, left: Int): Int

    abstract fun clampViewPositionVertical(view: View?, top: Int): Int

    open fun onViewCaptured(capturedChild: View?, activePointerId: Int) {}

    abstract fun onStateChanged(state: Int)

    abstract fun onViewPositionChanged(changedView: View, left: Int, top: Int)

    abstract fun onViewReleased(releasedChild: View?, xvel: Float, yvel: Float)

    abstract fun tryCaptureView(child: View?, pointerId: Int): Boolean

    abstract fun canScroll() : Boolean

    open fun getFixedWidth() = 0

    abstract fun getChildAtPosition(position: Int) : View

    fun fetchSignInMethods(auth: FirebaseAuth, email: String, action: RecaptchaAction) : Task<*> {
        val callback = r0.e_2()
        callback.a = this
        val verifier : n.e2_2?
        synchronized(auth) {
            // The verifier is read under the auth monitor and then used outside it.
            verifier = auth.j
        }
        if (verifier != null) {
            // Only verify right away when the project config enables the email/password provider
            val hasEmailPasswordProvider = synchronized(verifier.a) {
                val config = verifier.c as zzaht?
                config != null && config.zzc("EMAIL_PASSWORD_PROVIDER")
            }
            if (hasEmailPasswordProvider) {
                val task = verifier.d(email, false, action)
                val continuation = x5.h_2(
                    email,
                    verifier,
                    action,
                    callback,
                    14
                )
                return task.continueWithTask(callback).continueWithTask(continuation)
            }
        }
        // Fallback when no verifier is set or the provider check fails; the email is handed to the
        // continuation, not to getSignInMethods.
        val task = getSignInMethods(null)
        val continuation = x5.h_2(13)
        continuation.b = action
        continuation.c = auth
        continuation.d = email
        continuation.e = callback
        return task.continueWithTask(continuation)
    }

    abstract fun getSignInMethods(email: String?): Task<*>

    companion object {

        @JvmField
        var dynamiteThread: Thread? = null

        @JvmField
        var cachedClassLoader: ClassLoader? = null

        @JvmStatic
        @Composable
        fun rememberSaveable2(vararg inputs: Any?, saver: w0.h_2 = w0.k.a, init: zb.a_2) : Any? {
            // The composite key hash in base 36 is the registry key, so it must stay stable across
            // recompositions of this call site.
            val key = currentCompositeKeyHash.toString(36)
            val registry = w0.g_2.a.current as w0.d_2?
            val holder = remember {
                w0.b_2(saver,
                    registry,
                    key,
                    registry?.b(key)?.let { saver.b(it) } ?: init.invoke(),
                    inputs
                )
            }

            // When the inputs differ from those stored in the holder, init runs again instead of
            // using the held value.
            val value = holder.takeUnless { h -> !inputs.contentEquals(h.e) }?.d ?: init.invoke()
            val effect = remember(holder, saver, registry, key, value, inputs) {
                w0.a_2(holder, saver, registry, key, value, inputs)
            }
            // SideEffect applies the effect after each successful composition, keeping holder,
            // registry and value in step.
            SideEffect(effect)
            return value
        }

        @JvmStatic
        @Suppress("DEPRECATION")
        @Synchronized
        fun getDynamiteClassLoader(): ClassLoader? {
            // A null result is also cached as null, so a failed lookup is retried on the next
            // call.
            if (cachedClassLoader == null) {
                var thread = dynamiteThread
                var loader: ClassLoader? = null
                if (thread == null) {
                    val threadGroup = Looper.getMainLooper().thread.threadGroup
                    if (threadGroup != null) {
                        synchronized(Void::class.java) {
                            try {
                                // Reuse the "dynamiteLoader" group and its "GmsDynamite" thread when they already exist
                                val activeGroupCount = threadGroup.activeGroupCount()
                                val groups = arrayOfNulls<ThreadGroup>(activeGroupCount)
                                threadGroup.enumerate(groups)
                                var loaderGroup: ThreadGroup? = null
                                var i = 0
                                while (i < activeGroupCount) {
                                    val candidate = groups[i]!!
                                    if ("dynamiteLoader" == candidate.name) {
                                        loaderGroup = candidate
                                        break
                                    }
                                    i++
                                }
                                val group = loaderGroup ?: ThreadGroup(threadGroup, "dynamiteLoader")
                                val activeCount = group.activeCount()
                                val threads = arrayOfNulls<Thread>(activeCount)
                                group.enumerate(threads)
                                var j = 0
                                while (j < activeCount) {
                                    val candidate = threads[j]!!
                                    if ("GmsDynamite" == candidate.name) {
                                        thread = candidate
                                        break
                                    }
                                    j++
                                }
                                if (thread == null) {
                                    // A fresh loader thread starts with a null context class
                                    // loader; the value read below is whatever that thread has set
                                    // by then.
                                    val newThread: Thread = d_2(group, "GmsDynamite")
                                    thread = newThread
                                    newThread.setContextClassLoader(null)
                                    newThread.start()
                                }
                            } catch (e: SecurityException) {
                                val message = e.message
                                val sb =
                                    StringBuilder(
                                        message.toString().length + 39
                                    )
                                sb.append("Failed to enumerate thread/threadgroup ")
                                sb.append(message)
                                Log.w("DynamiteLoaderV2CL", sb.toString())
                            }
                        }
                    }
                    // Stores null when enumeration failed or there was no thread group, so a later
                    // call searches again.
                    dynamiteThread = thread
                }
                val lockThread = thread
                if (lockThread != null) {
                    // The context class loader is read while holding the thread's own monitor.
                    synchronized(lockThread) {
                        try {
                            loader = dynamiteThread!!.contextClassLoader
                        } catch (e: SecurityException) {
                            val message = e.message
                            val sb = StringBuilder(
                                message.toString().length + 41)
                            sb.append("Failed to get thread context classloader ")
                            sb.append(message)
                            Log.w("DynamiteLoaderV2CL", sb.toString())
                        }
                    }
                }
                cachedClassLoader = loader
            }
            return cachedClassLoader
        }

        @JvmStatic
        fun applyAlpha(modifier: z0.q_2, alpha: Float): z0.q_2 {
            // An alpha of exactly 1 returns the same modifier instance.
            return if (alpha == 1.0f) modifier else androidx.compose.ui.graphics.a_2.b(modifier, alpha, 0.0f, 0.0f, null, true, 126971)
        }

        @JvmStatic
        fun packIntAsUnit(i : Int) : Long {
            // 4294967296L is 1 shl 32, so the high word is 1 and the low word holds the float
            // bits: i = 2 gives 0x1_4000_0000.
            return packFloatBits(4294967296L, i.toFloat())
        }

        @JvmStatic
        fun packFloatBits(l: Long, value : Float) : Long {
            // Masking keeps only the low 32 bits, because toLong sign-extends negative float bits:
            // -1f gives 0xBF800000, not 0xFFFFFFFFBF800000.
            val packed = l or (value.toBits().toLong() and 4294967295L)
            s2.m_2.b
            return packed
        }

        @JvmStatic
        fun toProgression(range : ec.g_2,): ec.e_2 {
            val first : Int = range.a
            val last : Int = range.b

            // Step is +2 when range.c is positive and -2 otherwise, including zero.
            val step = when (range.c > 0) {
                true -> 2
                else -> -2
            }

            return ec.e_2(first, last, step)
        }

        @JvmStatic
        fun closePageSafely(page: PdfRenderer.Page?, cause: Throwable?) {
            if (page != null) {
                // When a primary failure exists, a close failure is attached to it as suppressed
                // and never thrown; without one, close errors propagate.
                if (cause != null) {
                    try {
                        ListUtils.close(page)
                        return
                    } catch (closeError: Throwable) {
                        addSuppressedSafely(cause, closeError)
                        return
                    }
                }
                if (page is AutoCloseable) {
                    page.close()
                } else {
                    if ((page as Any) !is ExecutorService) throw IllegalArgumentException()
                    val service = (page as Any) as ExecutorService
                    // The common pool is never shut down.
                    if (service !== ForkJoinPool.commonPool()) {
                        var terminated = service.isTerminated
                        if (!terminated) {
                            service.shutdown()
                            var interrupted = false
                            while (!terminated) {
                                try {
                                    // Waits in one-day slices until terminated; the first
                                    // interrupt escalates to shutdownNow but the wait continues.
                                    terminated = service.awaitTermination(1L, TimeUnit.DAYS)
                                } catch (e: InterruptedException) {
                                    if (!interrupted) {
                                        service.shutdownNow()
                                        interrupted = true
                                    }
                                }
                            }
                            // Restores the interrupt flag that the wait swallowed.
                            if (interrupted) Thread.currentThread().interrupt()
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun packDoubleAsUnit(d: Double) : Long {
            return packFloatBits(4294967296L, d.toFloat())
        }

        @JvmStatic
        fun intRangeUntil(start : Int, end : Int): ec.g_2 {

            // end - 1 would overflow to Int.MAX_VALUE when end is Int.MIN_VALUE, so the empty
            // range is returned instead.
            if (end <= Int.MIN_VALUE) return ec.g_2.d
            else return ec.g_2(start, end - 1, 1)
        }

        @JvmStatic
        fun isHighBitsClear(l: Long): Boolean {
            s2.m_2.b
            // Tests only bits 32..39; a value from packIntAsUnit has bit 32 set and yields false.
            return (l and 0xff00000000L) == 0L
        }

        @JvmStatic
        fun scheduleUpdateIfNeeded(node: x1.m_2) {
            if ((node as z0.p_2).a_3.v_3) {
                hb.l0_2.C(node, 1).T0()
            }
        }

        @JvmStatic
        fun getVisualMimeType(type: h.d_2): String? {
            if (type is h.c_2) return "image/*"
            // Any type other than h.c_2 or h.b_2 throws.
            if (type !is h.b_2) throw c2.e_2()
            return null
        }

        @JvmStatic
        fun String?.wrapInHtmlDocument(): String {
            return StringBuilder(
                """<!DOCTYPE html><html><head>""" + """<meta charset="utf-8">""" + """<meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">""" + """<style>""" + """html, body { margin: 0; padding: 0; background: transparent; -webkit-text-size-adjust: 100%; }""" + """body { font-family: sans-serif; font-size: 15px !important; line-height: 1.45; color: #182834; padding: 2px 2px 6px 2px; }""" + """p, li, div, td, span, font { font-size: 15px !important; }""" + """p { margin: 0 0 10px 0; }""" + """strong, b { color: #007669; }""" + """img { max-width: 100%; height: auto; border-radius: 8px; }""" + """ul, ol { margin: 0 0 10px 0; padding-left: 22px; }""" + """</style></head><body>""").apply {
                // A null body produces the styled page with an empty body.
                append(this@wrapInHtmlDocument ?: "")
                append("""</body></html>""")
            }.toString()
        }

        @JvmStatic
        fun addSuppressedSafely(e: Throwable, exception: Throwable) {
            // Throwable.addSuppressed rejects self-suppression, so the same instance is skipped.
            if (e !== exception) {
                val sdkVersion = ub.a_2.a
                // Below SDK 19 the call goes through tb.a_2.a and does nothing when that is null.
                if (sdkVersion != null && sdkVersion < 19) {
                    tb.a_2.a?.invoke(e, exception)
                } else {
                    e.addSuppressed(exception)
                }
            }
        }

        @JvmStatic
        @Throws(f7.j_2::class)
        fun Context.callWithDynamiteModule(className: String, caller: f7.i_2): Any? {
            return try {
                // Any failure, including loading the module, surfaces as f7.j_2.
                caller.zza(loadAdsModule().b(className))
            } catch (e: java.lang.Exception) {
                throw f7.j_2(e)
            }
        }

        @JvmStatic
        @Throws(f7.j_2::class)
        fun Context.loadAdsModule(): c_2 =
            try  { c_2.c(this, c_2.b, "com.google.android.gms.ads.dynamite") }
            catch (e: java.lang.Exception) { throw f7.j_2(e) }

        @JvmStatic
        fun normalizePath(s: String?): String {
            if (s == null || TextUtils.isEmpty(s)) return ""

            // Fast path: a string with no leading or trailing slash and no "//" is returned
            // unchanged.
            if (!s.startsWith("/") && !s.endsWith("/") && !s.contains("//")) return s

            val builder = StringBuilder()

            // Empty segments are dropped, so "/a//b/" becomes "a/b".
            for (next in s.split("/")) {
                if (!TextUtils.isEmpty(next)) {
                    if (builder.length > 0) {
                        builder.append("/")
                        builder.append(next)
                    } else {
                        builder.append(next)
                    }
                }
            }


            return builder.toString()
        }

        @JvmStatic
        @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchMethodException::class,
            InvocationTargetException::class)
        fun loadWebViewProviderFactory(): InvocationHandler
        =
            (Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, p5.c_2.b())
                .getDeclaredMethod("createWebViewProviderFactory")
                .invoke(null)) as InvocationHandler

        /** Links the components by their dependencies and throws when they form a cycle. */
        @JvmStatic
        fun validateDependencies(list: ArrayList<u9.a_2>) {
            val hashMap = HashMap<u9.h_2, HashSet<u9.g_2>>(list.size)
            for (componentDescriptor in list) {
                val node = u9.g_2(componentDescriptor)
                // Each provided key is registered once per component; a key from a component with
                // e == 0 may have only one provider.
                for (key in componentDescriptor.b) {
                    val unique = componentDescriptor.e == 0
                    // The second flag keeps single-provider and multi-provider registrations of
                    // the same key apart.
                    val providedKey = u9.h_2(key, !unique)
                    if (!hashMap.containsKey(providedKey)) {
                        hashMap[providedKey] = HashSet()
                    }
                    val set = hashMap[providedKey]
                    if (!set!!.isEmpty() && unique) {
                        throw IllegalArgumentException("Multiple components provide $key.")
                    }
                    set.add(node)
                }
            }
            for (nodes in hashMap.values) {
                for (node in nodes) {
                    for (dependency in node.a.c as Set<u9.i_2>) {
                        // Only dependencies with c == 0 become edges; other kinds never take part
                        // in the cycle check.
                        if (dependency.c == 0) {
                            val dependencyKey = u9.h_2(dependency.a, dependency.b == 2)
                            if (hashMap.containsKey(dependencyKey)) {
                                for (provider in hashMap[dependencyKey]!!) {
                                    // node.b holds the providers a node depends on, provider.c the
                                    // nodes that depend on it.
                                    node.b.add(provider)
                                    provider.c.add(node)
                                }
                            }
                        }
                    }
                }
            }
            val allNodes = HashSet<u9.g_2>()
            for (nodes in hashMap.values) {
                allNodes.addAll(nodes)
            }
            val roots = HashSet<u9.g_2>()
            for (node in allNodes) {
                // Start from nodes nothing depends on and peel them off (Kahn's algorithm); nodes
                // on a cycle never reach an empty c.
                if (node.c.isEmpty()) {
                    roots.add(node)
                }
            }
            var i = 0
            while (!roots.isEmpty()) {
                val current = roots.iterator().next()
                roots.remove(current)
                i++
                for (dependent in current.b) {
                    dependent.c.remove(current)
                    if (dependent.c.isEmpty()) {
                        roots.add(dependent)
                    }
                }
            }
            // Every component must be removed exactly once; a shortfall means some nodes stayed
            // blocked.
            if (i != list.size) {
                val cycle = ArrayList<Any?>()
                for (node in allNodes) {
                    // Nodes still having both dependents and dependencies are reported; this can
                    // include nodes that merely sit between cycles.
                    if (!node.c.isEmpty() && !node.b.isEmpty()) {
                        cycle.add(node.a)
                    }
                }
                throw u9.j_2("Dependency cycle detected: " + java.util.Arrays.toString(cycle.toTypedArray()))
            }
        }

        @JvmStatic
        inline fun clampInt(value: Int, minValue: Int, maxValue: Int): Int {
            // Same contract as coerceIn: an empty range throws; a NaN value passes through
            // unchanged in the float and double variants.
            if (minValue > maxValue) throw (IllegalArgumentException("Cannot coerce value to an empty range: maximum $maxValue is less than minimum $minValue."))
            return when { value < minValue -> minValue ; value > maxValue -> maxValue ; else -> value }
        }

        @JvmStatic
        fun setSegmentSelected(view: TextView?, vararg views: TextView) {
            views.forEach {
                // A null view leaves every segment unselected.
                val conj = it==view
                it.setBackgroundResource(when(conj) { true -> R.drawable.form_segment_selected else -> android.R.color.transparent })
                it.setTextColor(it.context.getColor(when(conj) { true -> R.color.sc_on_brand else -> R.color.sc_accent_text }))
            }
        }

        @JvmStatic
        fun setChipSelected(view: TextView, selected: Boolean) {
            val context = view.context
            view.setBackgroundResource(if (selected) R.drawable.form_chip_selected_bg else R.drawable.form_chip_bg)
            view.setTextColor(context.getColor(if (selected) R.color.sc_on_brand else R.color.sc_accent_text))
        }

        @JvmStatic
        fun setSpinnerFromResource(spinner: Spinner, arrayResId: Int) {
            ArrayAdapter.createFromResource(spinner.context, arrayResId, R.layout.form_choice_capsule_item)
                .also { adapter -> adapter.setDropDownViewResource(R.layout.songs_spinner_item);spinner.adapter = adapter }
        }

        @JvmStatic
        fun setSpinnerDropdownFromResource(spinner: Spinner, arrayResId: Int) {
            spinner.adapter = ArrayAdapter.createFromResource(spinner.context, arrayResId, R.layout.songs_spinner_item)
        }

        @JvmStatic
        inline fun clampFloat(value: Float, minValue: Float, maxValue: Float): Float {
            if (minValue > maxValue) throw (IllegalArgumentException("Cannot coerce value to an empty range: maximum $maxValue is less than minimum $minValue."))
            return when { value < minValue -> minValue ; value > maxValue -> maxValue ; else -> value }
        }

        @JvmStatic
        inline fun clampDouble(value: Double, minValue: Double, maxValue: Double): Double {
            if (minValue > maxValue) throw (IllegalArgumentException("Cannot coerce value to an empty range: maximum $maxValue is less than minimum $minValue."))
            return when { value < minValue -> minValue ; value > maxValue -> maxValue ; else -> value }
        }

        @JvmStatic
        inline fun clampLong(value: Long, minValue: Long, maxValue: Long): Long {
            if (minValue > maxValue) throw (IllegalArgumentException("Cannot coerce value to an empty range: maximum $maxValue is less than minimum $minValue."))
            return when { value < minValue -> minValue ; value > maxValue -> maxValue ; else -> value }
        }

        @JvmStatic
        fun containsPoint(rect: f1.d_2, x: Float, y: Float): Boolean {
            val left = rect.a_3
            // All four edges count as inside.
            if (x <= rect.c && left <= x) {
                val top = rect.b
                if (y <= rect.d && top <= y) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun log2(value: Double): Double {
            // Gives -Infinity for 0 and NaN for negative input.
            return kotlin.math.ln(value) / kotlin.math.ln(2.0)
        }

        /**
         * Estimates the tempo from an onset envelope via autocorrelation weighted towards 120 BPM,
         * then refines it by a phase search. out[0] receives the beat sharpness, out[1] the
         * normalized autocorrelation at the chosen lag.
         */
        @JvmStatic
        fun estimateTempo(samples: FloatArray, start: Int, count: Int, sampleRate: Double,
                          out: DoubleArray): Double {
            out[0] = 0.0; out[1] = 0.0
            // Lags run from 0.25 s to 1.5 s of envelope frames, i.e. 240 down to 40 BPM; with
            // sampleRate 100 that is lags 25..150.
            var lo = kotlin.math.floor(sampleRate * 0.250).toInt()
            val hi = kotlin.math.ceil(sampleRate * 1.500).toInt()
            // At least three of the longest periods are needed; at sampleRate 100 that means count
            // >= 450, otherwise the result is 0 and both outputs stay 0.
            if (count < hi * 3) return 0.0
            var e = 0.0
            for (i in 0 until count) e += samples[start + i]
            // Near-silent input (mean below 1e-6) returns 0 before any correlation is computed.
            if (e / count <= 1e-6) return 0.0
            val env = FloatArray(count)
            for (i in 0 until count) {
                var s = 0.0f; var w = 0.0f
                for (j in -2..2) {
                    val k = i + j
                    // Weights are 1,2,3,2,1 over i-2..i+2; at the ends only the in-range taps
                    // count and w renormalizes them, so edges are not biased toward zero.
                    if (k in 0 until count) { val wt = 3 - kotlin.math.abs(j).toFloat(); s += samples[start + i + j] * wt; w += wt }
                }
                env[i] = s / w
            }
            // Sized hi*2+2 so ac[lag*2] is always indexable for lag up to hi; lags at or past
            // count stay 0.
            val ac = DoubleArray(hi * 2 + 2)
            for (lag in lo..hi * 2) {
                if (lag >= count) break
                val n = count - lag; var s = 0.0
                for (i in 0 until n) s += env[i] * env[i + lag]
                ac[lag] = s / n
            }
            var mean = 0.0; var meanSq = 0.0
            for (i in 0 until count) { val v = env[i].toDouble(); mean += v; meanSq += v * v }
            mean /= count; val varV = meanSq / count - mean * mean
            val prefBpm = 120.0
            val prefOctaves = 1.2
            var bestLag = 0; var bestScore = 0.0
            for (lag in lo..hi) {
                val bpm = 60.0 * sampleRate / lag
                val rel = kotlin.math.ln(bpm / prefBpm) / kotlin.math.ln(2.0)
                // Log-normal weight centred on 120 BPM with a 1.2-octave spread: lag 50 at
                // sampleRate 100 (120 BPM) gets 1.0, lag 100 (60 BPM) gets about 0.71.
                val w = kotlin.math.exp(Math.pow(rel / prefOctaves, 2.0) * -0.5)
                // Adding half the correlation at twice the lag favours lags whose multiple also
                // lines up with the pulse.
                val rank = ac[lag] + 0.5 * ac[lag * 2]
                val score = rank * w
                if (score > bestScore) { bestScore = score; bestLag = lag }
            }
            // Correlation at the chosen lag with the mean removed and divided by the variance; 0
            // when the envelope is constant.
            out[1] = if (bestLag > 0 && varV > 0.0) (ac[bestLag] - mean * mean) / varV else 0.0
            if (bestLag <= 0) return 0.0
            val bpmBase = 60.0 * sampleRate / bestLag
            var best = bpmBase; var bestSharp = -1.0; var bestEnergy = 0.0; var bestBeats = 1
            // Refinement scans ±5% of the base tempo in absolute 0.05 BPM steps, and reads the raw
            // samples rather than the smoothed envelope.
            var bpm = bpmBase * 0.95
            while (bpm <= bpmBase * 1.05) {
                val period = 60.0 * sampleRate / bpm
                var energy = 0.0; var phaseSharp = -1.0; var beatCount = 0
                val beats = kotlin.math.ceil(period).toInt()
                // Each start offset b in one period averages the linearly interpolated samples at
                // b, b+period, b+2*period, ...; the strongest offset is the phase peak.
                for (b in 0 until beats) {
                    var phase = b.toDouble(); var e2 = 0.0; var n = 0
                    while (phase < count - 1) {
                        val i = phase.toInt()
                        val f = (phase - i).toFloat()
                        val v = if (phase < 0.0 || phase >= count - 1) 0.0f else samples[start + i] * (1 - f) + samples[start + i + 1] * f
                        e2 += v; n++; phase += period
                    }
                    val avg = if (n > 0) e2 / n else 0.0
                    energy += avg
                    phaseSharp = maxOf(phaseSharp, avg)
                    beatCount++
                }
                // The tempo is chosen by the sharpest phase peak, not by total energy.
                if (phaseSharp > bestSharp) {
                    bestSharp = phaseSharp; best = bpm; bestEnergy = energy; bestBeats = beatCount
                }
                bpm += 0.05
            }
            // Sharpness is 1 minus mean phase energy over peak phase energy, clamped to [0, 1]; a
            // flat profile gives 0.
            out[0] = if (bestSharp > 0.0) maxOf(0.0, minOf(1.0, 1.0 - (bestEnergy / bestBeats) / bestSharp)) else 0.0
            return best
        }

        @JvmStatic
        fun bindInstrumentLabel(view: TextView, value: Instrument) {
            val context = view.context
            val string = when (value) {
                // The placeholder text has hyphens removed, is trimmed and gets its first letter
                // upper-cased in the default locale.
                Instrument.UNDEFINED_INSTRUMENT -> context.getString(R.string.select_instrument).replace("-", "").trim { it <= ' ' }
                    .let { s1 -> if (s1.length > 0) s1.substring(0, 1).uppercase(Locale.getDefault()) + s1.substring(1) else s1 }
                    .also { view.setTextColor(context.getColor(R.color.form_placeholder_text)) }
                else -> InstrumentTables.findInstrumentIndex(value).let {
                        i -> InstrumentTables.FULL_INSTRUMENT_NAMES[i] }
                    .also { view.setTextColor(context.getColor(R.color.sc_text)) }
            }
            view.text = string
        }

        @JvmStatic
        fun setSpinnerItems(spinner: Spinner, list: List<*>) {
            ArrayAdapter(spinner.context, R.layout.form_choice_capsule_item, list).also { adapter -> adapter.setDropDownViewResource(R.layout.songs_spinner_item);spinner.adapter = adapter }
        }

        @JvmStatic
        fun forEachSegmentBefore(list: ArrayList<g2.q_2>, playableRangeKey: Long, function1: zb.c_2) {
            // Starts at the segment containing the range start and visits segments until one
            // begins at or after the range end.
            val index = findSegmentIndexForTime(g2.i0.e(playableRangeKey), list)
            val listIterator = list.listIterator(index)
            while (listIterator.hasNext()) {
                val segment = listIterator.next()
                if (segment.b < (g2.i0.d(playableRangeKey))) {
                    // Zero-length segments are skipped.
                    if (segment.b != segment.c) {
                        function1.invoke(segment)
                    }
                } else {
                    return
                }
            }
        }

        @JvmStatic
        fun findSegmentIndexForPosition(list: ArrayList<g2.q_2>, positionMs: Int): Int {
            var low = 0
            var high = list.size - 1
            while (low <= high) {
                // Unsigned shift keeps the midpoint correct even if low + high overflows.
                val mid = (low + high) ushr 1
                val e = list[mid]
                // Segments are searched as half-open [d, e) and must be sorted and
                // non-overlapping; a miss returns -(insertion point + 1).
                val midVal = when { e.d > positionMs -> 1 ; e.e <= positionMs -> -1 ; else -> 0 }

                if (midVal < 0) {
                    low = mid + 1
                } else {
                    if (midVal <= 0) {
                        return mid
                    }
                    high = mid - 1
                }
            }
            return -(low + 1)
        }

        @JvmStatic
        fun findSegmentIndexForFraction(list: ArrayList<g2.q_2>, positionF: Float): Int {
            // Positions at or below 0 map to the first segment, those at or past the last end to
            // the last one.
            if (positionF <= 0.0f) {
                return 0
            }
            // list.last() throws on an empty list once positionF is positive.
            if (positionF >= list.last().g) {
                return list.lastIndex
            }
            var low = 0
            var high = list.size - 1
            while (low <= high) {
                val mid = (low + high) ushr 1
                val e = list[mid]
                val midVal = when { e.f > positionF -> 1 ; e.g <= positionF -> -1 ; else -> 0 }

                if (midVal < 0) {
                    low = mid + 1
                } else {
                    if (midVal <= 0) {
                        return mid
                    }
                    high = mid - 1
                }
            }
            return -(low + 1)
        }

        @JvmStatic
        fun findSegmentIndexForTime(i: Int, list: List<g2.q_2>): Int {
            var low = 0
            var high = list.size - 1
            while (low <= high) {
                val mid = (low + high) ushr 1
                val e = list[mid]
                // Same search over the half-open [b, c) bounds.
                val midVal = when { e.b > i -> 1 ; e.c <= i -> -1 ; else -> 0 }

                if (midVal < 0) {
                    low = mid + 1
                } else {
                    if (midVal <= 0) {
                        return mid
                    }
                    high = mid - 1
                }
            }
            return -(low + 1)
        }

        @JvmStatic
        fun unsavableValueMessage(currentValue: Any?): String = """$currentValue cannot be saved using the current SaveableStateRegistry. The default implementation only supports types which can be stored inside the Bundle. Please consider implementing a custom Saver for this class and pass it to rememberSaveable()."""

        @JvmStatic
        fun StringBuilder.appendObjectIdentity(o: Any?) {
            if (o == null) { append("null") } else {
                val className = {
                    o.javaClass.simpleName.takeIf { name -> name.isNotEmpty() } ?: o.javaClass.name.substringAfterLast('.')
                }
                append(className()).append('{').append(Integer.toHexString(System.identityHashCode(o)))
            }
        }
    }
}
