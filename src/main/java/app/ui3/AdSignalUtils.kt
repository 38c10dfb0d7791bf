/*
 * Provides shared helpers: an OK-only alert dialog, integer clamping, one-time native library
 * loading, and mappings from mood, key signature, duration and small integers to single characters
 * from fixed tables. Subclasses supply four callbacks for input filters, display, errors and
 * state. The companion's loading helper sets the two public load fields, so read libraryLoaded and
 * libraryLoadError only after loadNativeLibrary has run. The character helpers depend only on
 * their arguments; several pick a case by enum ordinal, so reordering those enums changes their
 * output.
 */
package app.ui3

import android.app.Activity
import android.app.AlertDialog
import android.text.InputFilter


import app.model.Duration
import app.model.Instrument
import app.model.KeySignature
import app.model.Mood

import com.sc.scorecreator.R


import java.io.File

import kotlin.math.ln


abstract class AdSignalUtils {
    abstract fun applyFilters(filters: Array<InputFilter>): Array<InputFilter>
    abstract fun onDisplayChanged(visible: Boolean)
    abstract fun onError(error: Throwable)
    abstract fun onStateChanged(state: Boolean)


    companion object {
        // Becomes true only after the bundled library loads without throwing, and is never reset
        // here.
        @JvmField
        var libraryLoaded: Boolean = false

        // Holds the message of the last failed load of the custom library; it is not cleared by a
        // later successful load.
        @JvmField
        var libraryLoadError: String? = null

        @JvmStatic
        fun showAlertDialog(
            activity: Activity,
            text: String?,
            listener: CancelListener?,
        ) {
            // Returns without showing anything if the activity is already finishing.
            if (activity.isFinishing) {
                return
            }
            AlertDialog.Builder(activity).apply {
                setMessage(text)
                setCancelable(true)
                setPositiveButton(
                    AppSettings.appContext
                        .getString(R.string.question_ok),
                    CancelClickListener(listener),
                )
            }.create().show()
        }

        // Returns minimum when value is below it, even if minimum is greater than maximum; for
        // example, coerceIn(5, 10, 3) returns 10.
        @JvmStatic
        fun coerceIn(
            value: Int,
            minimum: Int,
            maximum: Int,
        ): Int =
            if (value < minimum) {
                minimum
            } else if (value > maximum) {
                maximum
            } else {
                value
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
            // For example, 37 gives the characters 915 and 919, and 7 gives only 919; for 100 or
            // more, value / 10 exceeds 9, so the first character moves past 921.
            return buildString {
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
            // The NEUTRAL check runs first, so the third column in each row covers only moods
            // other than G, F and NEUTRAL.
            if (mood == Mood.NEUTRAL) {
                return '\u0000'
            }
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

        // Synchronized, so concurrent callers cannot load twice or race on the flag.
        @Synchronized
        @JvmStatic
        fun loadNativeLibrary() {
            if (libraryLoaded) {
                return
            }
            var file: File? = null
            // The custom library is tried only when a custom sound font is set and the file
            // exists; a failure is recorded in libraryLoadError instead of being thrown.
            if (AppSettings.customSoundFontName != null) {
                file =
                    File(
                        AppSettings.appContext.filesDir,
                        "FluidSynth Custom/libfluidsynth.so",
                    )
            }
            if (file != null && file.exists()) {
                val path = file.absolutePath
                try {
                    System.load(path)
                } catch (th: Throwable) {
                    libraryLoadError = th.message
                }
            }
            // Runs even when the custom load failed; if this throws, libraryLoaded stays false and
            // the next call retries.
            System.loadLibrary("native-lib")
            libraryLoaded = true
        }
    }
}
