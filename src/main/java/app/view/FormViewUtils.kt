/*
 * Static helpers for form screens: range and clamp arithmetic, path and HTML string shaping,
 * styling of segment and chip TextViews, Spinner adapter setup, instrument label binding, and a
 * tempo estimator. Everything sits in the companion object with @JvmStatic, so Java callers use
 * them as static methods without an instance. The helpers share no state; each call works only on
 * its arguments and the views passed in. estimateTempo autocorrelates a smoothed envelope, then
 * runs a fine phase search, and writes two diagnostics into the caller's array.
 */
package app.view

import android.text.TextUtils
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import app.model.Instrument
import app.model.InstrumentTables
import com.sc.scorecreator.R
import java.util.Locale

abstract class FormViewUtils {

    companion object {

        @JvmStatic
        fun intRangeUntil(start : Int, end : Int): IntRange {

            // Only end == Int.MIN_VALUE reaches this branch, where end - 1 would overflow.
            // Otherwise the range excludes end, e.g. (2, 5) gives 2..4, and start >= end gives an
            // empty range.
            if (end <= Int.MIN_VALUE) return IntRange.EMPTY
            else return IntRange(start, end - 1)
        }

        @JvmStatic
        fun String?.wrapInHtmlDocument(): String {
            return StringBuilder(
                """<!DOCTYPE html><html><head>""" + """<meta charset="utf-8">""" + """<meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">""" + """<style>""" + """html, body { margin: 0; padding: 0; background: transparent; -webkit-text-size-adjust: 100%; }""" + """body { font-family: sans-serif; font-size: 15px !important; line-height: 1.45; color: #182834; padding: 2px 2px 6px 2px; }""" + """p, li, div, td, span, font { font-size: 15px !important; }""" + """p { margin: 0 0 10px 0; }""" + """strong, b { color: #007669; }""" + """img { max-width: 100%; height: auto; border-radius: 8px; }""" + """ul, ol { margin: 0 0 10px 0; padding-left: 22px; }""" + """</style></head><body>""").apply {
                // A null receiver becomes an empty body, so the result is still a complete
                // document.
                append(this@wrapInHtmlDocument ?: "")
                append("""</body></html>""")
            }.toString()
        }

        @JvmStatic
        fun normalizePath(s: String?): String {
            if (s == null || TextUtils.isEmpty(s)) return ""

            // Returns the input unchanged when there is no leading or trailing slash and no
            // doubled slash.
            if (!s.startsWith("/") && !s.endsWith("/") && !s.contains("//")) return s

            val builder = StringBuilder()

            // Splitting yields empty segments for leading, trailing and repeated slashes; these
            // are dropped and the rest rejoined with single slashes, e.g. "/a//b/" becomes "a/b"
            // and "/" becomes "".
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
        inline fun clampInt(value: Int, minValue: Int, maxValue: Int): Int {
            // Rejects an empty range; otherwise a bound is returned when exceeded, e.g.
            // clampInt(15, 0, 10) is 10.
            if (minValue > maxValue) throw (IllegalArgumentException("Cannot coerce value to an empty range: maximum $maxValue is less than minimum $minValue."))
            return when { value < minValue -> minValue ; value > maxValue -> maxValue ; else -> value }
        }

        @JvmStatic
        fun setSegmentSelected(view: TextView?, vararg views: TextView) {
            views.forEach {
                // Only the item equal to view is styled as selected; passing null resets every
                // item to the unselected look.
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
            // The closed spinner shows the capsule layout while open rows use the dropdown layout;
            // any previous adapter is replaced.
            ArrayAdapter.createFromResource(spinner.context, arrayResId, R.layout.form_choice_capsule_item)
                .also { adapter -> adapter.setDropDownViewResource(R.layout.songs_spinner_item);spinner.adapter = adapter }
        }

        @JvmStatic
        fun setSpinnerDropdownFromResource(spinner: Spinner, arrayResId: Int) {
            // No dropdown resource is set, so ArrayAdapter reuses the same layout for the open
            // list.
            spinner.adapter = ArrayAdapter.createFromResource(spinner.context, arrayResId, R.layout.songs_spinner_item)
        }

        @JvmStatic
        inline fun clampFloat(value: Float, minValue: Float, maxValue: Float): Float {
            if (minValue > maxValue) throw (IllegalArgumentException("Cannot coerce value to an empty range: maximum $maxValue is less than minimum $minValue."))
            // A NaN value fails both comparisons and is returned as is.
            return when { value < minValue -> minValue ; value > maxValue -> maxValue ; else -> value }
        }

        @JvmStatic
        fun log2(value: Double): Double {
            // Change of base, e.g. log2(8.0) is 3.0; zero gives negative infinity and a negative
            // value NaN.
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
            // Cleared first, so every early return leaves both diagnostics at zero.
            out[0] = 0.0; out[1] = 0.0
            // Candidate periods span 0.25 s to 1.5 s of samples, i.e. 240 to 40 BPM; at sampleRate
            // 100, lo is 25 and hi is 150.
            var lo = kotlin.math.floor(sampleRate * 0.250).toInt()
            val hi = kotlin.math.ceil(sampleRate * 1.500).toInt()
            // At least three of the longest periods are required, e.g. 450 samples at sampleRate
            // 100.
            if (count < hi * 3) return 0.0
            var e = 0.0
            for (i in 0 until count) e += samples[start + i]
            if (e / count <= 1e-6) return 0.0
            val env = FloatArray(count)
            for (i in 0 until count) {
                var s = 0.0f; var w = 0.0f
                // Triangular smoothing with weights 1,2,3,2,1; at the edges only in-range taps
                // count and w renormalizes.
                for (j in -2..2) {
                    val k = i + j
                    if (k in 0 until count) { val wt = 3 - kotlin.math.abs(j).toFloat(); s += samples[start + i + j] * wt; w += wt }
                }
                env[i] = s / w
            }
            // Sized to reach lag 2*hi, which the ranking reads at lag * 2.
            val ac = DoubleArray(hi * 2 + 2)
            for (lag in lo..hi * 2) {
                if (lag >= count) break
                val n = count - lag; var s = 0.0
                for (i in 0 until n) s += env[i] * env[i + lag]
                // Dividing by the overlap n keeps long lags from being penalized for fewer
                // products.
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
                // Gaussian weight in octaves around 120 BPM; at 60 BPM rel is -1 and w is about
                // 0.707.
                val w = kotlin.math.exp(Math.pow(rel / prefOctaves, 2.0) * -0.5)
                // Adding half the autocorrelation at double the lag favours lags whose multiples
                // also repeat.
                val rank = ac[lag] + 0.5 * ac[lag * 2]
                val score = rank * w
                // Strict comparison keeps the shortest lag on ties; bestLag stays 0 if no score is
                // positive.
                if (score > bestScore) { bestScore = score; bestLag = lag }
            }
            // Autocovariance at the chosen lag divided by the envelope variance.
            out[1] = if (bestLag > 0 && varV > 0.0) (ac[bestLag] - mean * mean) / varV else 0.0
            if (bestLag <= 0) return 0.0
            val bpmBase = 60.0 * sampleRate / bestLag
            var best = bpmBase; var bestSharp = -1.0; var bestEnergy = 0.0; var bestBeats = 1
            // Scans ±5% around the base tempo in 0.05 BPM steps, e.g. about 114 to 126 for a base
            // of 120.
            var bpm = bpmBase * 0.95
            while (bpm <= bpmBase * 1.05) {
                val period = 60.0 * sampleRate / bpm
                var energy = 0.0; var phaseSharp = -1.0; var beatCount = 0
                val beats = kotlin.math.ceil(period).toInt()
                // Each integer offset within one period is a phase; raw samples, not env, are read
                // at phase, phase+period, … with linear interpolation and averaged.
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
                // The tempo whose strongest phase has the highest mean wins.
                if (phaseSharp > bestSharp) {
                    bestSharp = phaseSharp; best = bpm; bestEnergy = energy; bestBeats = beatCount
                }
                bpm += 0.05
            }
            // Sharpness is 1 minus mean phase energy over peak, clamped to [0,1]; mean 0.2 with
            // peak 0.8 gives 0.75.
            out[0] = if (bestSharp > 0.0) maxOf(0.0, minOf(1.0, 1.0 - (bestEnergy / bestBeats) / bestSharp)) else 0.0
            return best
        }

        @JvmStatic
        fun bindInstrumentLabel(view: TextView, value: Instrument) {
            val context = view.context
            val string = when (value) {
                // Placeholder text loses its hyphens, is trimmed, has its first letter uppercased
                // in the default locale and gets the placeholder colour.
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
            // Items are shown through their toString in the capsule layout, with dropdown rows in
            // the spinner item layout.
            ArrayAdapter(spinner.context, R.layout.form_choice_capsule_item, list).also { adapter -> adapter.setDropDownViewResource(R.layout.songs_spinner_item);spinner.adapter = adapter }
        }
    }
}
