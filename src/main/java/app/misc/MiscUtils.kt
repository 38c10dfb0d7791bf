package app.misc

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.database.Cursor
import android.media.AudioManager
import android.os.StrictMode
import android.text.TextUtils
import android.view.View

import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.LifecycleOwner

import app.ui3.AppSettings
import app.model.Accidental
import app.model.Bar
import app.model.Chord
import app.model.ChordNote
import app.model.Localization

import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.ApiExceptionUtil
import com.google.android.gms.internal.ads.zzbtq
import com.google.android.gms.tasks.TaskCompletionSource

import d.a0_2

import e6.i0

import g0.g0_2
import g0.h0

import app.ui3.l0_2

import java.util.Collections
import java.util.concurrent.Callable

import n0.l_2

import x1.b0_2
import x1.e0_2
import x1.m1_2
import x1.n1_2
import x1.o1_2

import z0.p_2
import z0.q_2

/**
 * Miscellaneous utility functions.
 */
object MiscUtils {

    const val versionCode: Int = 66305

    /**
     * Get app's shared preferences.
     */
    fun getAppPreferences(): SharedPreferences {
        // The file name must stay the same, or settings saved earlier are no longer found.
        return AppSettings.context.getSharedPreferences("scorecreator", Context.MODE_PRIVATE)
    }

    /**
     * Get the attached Android View from a node.
     */
    fun getAttachedView(node: x1.j_2): View {
        val child = node
        // An unattached node never reaches l0_2.E, and the method ends in an exception instead.
        if (!(child as p_2).a_3.v_3) {
            i0.t("Cannot get View because the Modifier node is not currently attached.")
            throw NullPointerException()
        }
        val nodeCoord = l0_2.E(child)
        return e0_2.a(nodeCoord) as View
    }

    /**
     * Apply accidentals from one list to the notes of another, pairwise.
     */
    fun applyAccidentals(targetNotes: ArrayList<Any?>, sourceAccidentals: ArrayList<Any?>) {
        // Only the first min(size) pairs are applied, and extra entries in either list are
        // ignored. Elements must be ChordNote and Accidental, or the casts throw.
        for (index in 0..minOf(targetNotes.size, sourceAccidentals.size) - 1) {
            val chordNote = targetNotes.get(index) as ChordNote
            chordNote.accidental = sourceAccidentals.get(index) as Accidental
        }
    }

    /**
     * Round both coordinates of a packed offset and pack them as ints into a single long.
     */
    fun packFloatPair(value: Long): Long {
        val x = f1.c_2.d(value)
        val y = f1.c_2.e(value)
        val xInt = Math.round(x)
        val yInt = Math.round(y)
        // The low word is masked so that a negative y does not sign-extend into the high word. For
        // example, x = 1.5 and y = -2.5 round to 2 and -2, which packs to 0x00000002_FFFFFFFE.
        return (xInt.toLong() shl 32) or (yInt.toLong() and 0xFFFFFFFFL)
    }

    /**
     * Set audio latency correction in milliseconds.
     */
    fun setAudioLatencyCorrection(ms: Int) {
        // The value is clamped to -300..300, so for example 450 is stored as 300.
        val clamped = Math.max(-LATENCY_MAX_MS, Math.min(LATENCY_MAX_MS, ms))
        getAppPreferences().edit().putInt(PREFS_KEY_AUDIO_LATENCY, clamped).apply()
    }

    /**
     * getAudioLatencyCorrection spells this key out literally, so both must stay equal.
     */
    private const val PREFS_KEY_AUDIO_LATENCY = "audioInput.latencyCorrectionMs"
    private const val LATENCY_MAX_MS = 300

    /**
     * Complete a TaskCompletionSource based on Status.
     */
    fun completeTask(status: Status, result: Any?, source: TaskCompletionSource<Any?>) {
        if (status.isSuccess) {
            // Returning here matters because a TaskCompletionSource can be completed only once,
            // and a following setException would throw.
            source.setResult(result)
            return
        }
        source.setException(ApiExceptionUtil.fromStatus(status))
    }

    /**
     * Get unique audio input device names with index suffixes for disambiguation.
     */
    fun uniqueDeviceNames(devices: ArrayList<Any?>): ArrayList<String> {
        val names = ArrayList<String>()
        // Every pair is compared, so the cost is quadratic in the device count. The output matches
        // the input in order and size.
        for (i in devices.indices) {
            val device = devices[i] as android.media.AudioDeviceInfo
            val baseName = device.productName?.toString() ?: ""
            // Count devices sharing this name, and those of them before this index
            var occurrenceBefore = 0
            // occurrenceBefore ends as the total count of devices with this name, device i
            // included. Only occurrenceBeforeCurrent is limited to lower indices.
            var occurrenceBeforeCurrent = 0
            for (j in devices.indices) {
                val d = devices[j] as android.media.AudioDeviceInfo
                val name = d.productName?.toString() ?: ""
                if (name == baseName) {
                    occurrenceBefore++
                    if (j < i) {
                        occurrenceBeforeCurrent++
                    }
                }
            }
            // Names shared by two or more devices get a 1-based position suffix, while unique
            // names stay bare. For example, ["USB Mic", "Built-in", "USB Mic"] becomes ["USB Mic
            // 1", "Built-in", "USB Mic 2"]. A null product name is treated as "" and numbered the
            // same way.
            val displayName = if (occurrenceBefore > 1) {
                "$baseName ${occurrenceBeforeCurrent + 1}"
            } else {
                baseName
            }
            names.add(displayName)
        }
        return names
    }

    /**
     * Convert a LineBreak style to string representation.
     */
    fun lineBreakToString(i: Int): String {
        // Each field takes one byte of i: bits 0-7 hold the strategy, 8-15 the strictness and
        // 16-23 the word break, and higher bits are ignored. For example, 0x00020301 gives Simple,
        // Normal and Phrase. A value outside a field's table prints "Invalid".
        val strategy = i and 0xFF
        val strategyName = when (strategy) {
            0 -> "Strategy.Unspecified"
            1 -> "Strategy.Simple"
            2 -> "Strategy.HighQuality"
            3 -> "Strategy.Balanced"
            else -> "Invalid"
        }
        val strictness = i shr 8 and 0xFF
        val strictnessName = when (strictness) {
            0 -> "Strictness.Unspecified"
            1 -> "Strictness.None"
            2 -> "Strictness.Loose"
            3 -> "Strictness.Normal"
            4 -> "Strictness.Strict"
            else -> "Invalid"
        }
        val wordBreak = i shr 16 and 0xFF
        val wordBreakName = when (wordBreak) {
            0 -> "WordBreak.Unspecified"
            1 -> "WordBreak.None"
            2 -> "WordBreak.Phrase"
            else -> "Invalid"
        }
        return "LineBreak(strategy=$strategyName, strictness=$strictnessName, wordBreak=$wordBreakName)"
    }

    /**
     * Visit ancestor hover icon nodes until the visitor returns false.
     */
    fun visitHoverIconAncestors(node: r1.k, visitor: zb.c_2) {
        val rootNode = node.a_3
        if (!rootNode.v_3) {
            throw IllegalStateException("visitAncestors called on an unattached node")
        }
        var current: p_2? = rootNode.e
        var ancestorNode: b0_2? = l0_2.E(node)
        while (ancestorNode != null) {
            // Layout nodes whose d field lacks bit 0x40000 are skipped as a whole, so their chains
            // are never scanned.
            if (((ancestorNode.F.f as p_2).d and 0x40000) != 0) {
                while (current != null) {
                    if ((current.c and 0x40000) != 0) {
                        var nested: p0.d_2<p_2>? = null
                        var next: p_2? = current
                        while (next != null) {
                            if (next is o1_2) {
                                val content = next as o1_2
                                // The visitor is called only for nodes whose key is the pointer
                                // hover icon string and whose class is exactly r1.k. All other
                                // nodes are passed over and the walk goes on.
                                val shouldContinue = if ("androidx.compose.ui.input.pointer.PointerHoverIcon" == content.i() &&
                                    r1.k::class.java == content::class.java) {
                                    visitor.invoke(content) as Boolean
                                } else true
                                // A false from the visitor stops the walk at once, leaving every
                                // outer loop as well.
                                if (!shouldContinue) {
                                    return
                                }
                            } else if ((next.c and 0x40000) != 0 && next is x1.k) {
                                var child = (next as x1.k).x_3
                                var count = 0
                                while (child != null) {
                                    if ((child.c and 0x40000) != 0) {
                                        count++
                                        if (count == 1) {
                                            next = child
                                        } else {
                                            if (nested == null) {
                                                nested = p0.d_2(arrayOfNulls<p_2>(16))
                                            }
                                            if (next != null) {
                                                nested.b(next)
                                                next = null
                                            }
                                            nested.b(child)
                                        }
                                    }
                                    child = child.f
                                }
                                // With a single flagged child, this continue keeps next on that
                                // child instead of letting the l0_2.g(nested) line overwrite it.
                                if (count == 1) continue
                            }
                            next = l0_2.g(nested)
                        }
                    }
                    current = current.e
                }
            }
            ancestorNode = ancestorNode.s()
            current = ancestorNode?.F?.e as m1_2?
        }
    }

    /**
     * Visit subtree rooted at a semantic node (Compose traversal with filter).
     */
    fun visitSubtree(node: o1_2, filter: zb.c_2) {
        val rootNode = (node as p_2).a_3
        if (!rootNode.v_3) {
            i0.t("visitSubtreeIf called on an unattached node")
            throw NullPointerException()
        }
        val children = p0.d_2(arrayOfNulls<p_2>(16))
        val firstChild = rootNode.f
        if (firstChild == null) {
            l0_2.d(children, rootNode)
        } else {
            children.b(firstChild)
        }
        traverseLoop@ while (children.l()) {
            val child = children.n(children.c - 1) as p_2
            if ((child.d and 0x40000) != 0) {
                var current: p_2? = child
                while (current != null) {
                    if ((current.c and 0x40000) != 0) {
                        var nested: p0.d_2<p_2>? = null
                        var next: p_2? = current
                        while (next != null) {
                            if (next is o1_2) {
                                val semantic = next as o1_2
                                // The filter sees only nodes with the same key and class as node.
                                // Every other node counts as ContinueTraversal.
                                val result = if (node.i() == semantic.i() &&
                                    node::class.java == semantic::class.java) {
                                    filter.invoke(semantic) as n1_2
                                } else n1_2.ContinueTraversal
                                if (result == n1_2.CancelTraversal) return
                                // Continuing the outer loop skips the l0_2.d call at the bottom
                                // for this child, and that is how its subtree is left out.
                                // CancelTraversal instead ends the whole walk.
                                if (result == n1_2.SkipSubtreeAndContinueTraversal) {
                                    continue@traverseLoop
                                }
                            } else if ((next.c and 0x40000) != 0 && next is x1.k) {
                                var childNode = (next as x1.k).x_3
                                var count = 0
                                while (childNode != null) {
                                    if ((childNode.c and 0x40000) != 0) {
                                        count++
                                        if (count == 1) {
                                            next = childNode
                                        } else {
                                            // nested is created only when a second flagged child
                                            // shows up. At that point the pending next moves into
                                            // it together with every further flagged child, and
                                            // next is cleared.
                                            if (nested == null) nested = p0.d_2(arrayOfNulls<p_2>(16))
                                            if (next != null) {
                                                nested.b(next)
                                                next = null
                                            }
                                            nested.b(childNode)
                                        }
                                    }
                                    childNode = childNode.f
                                }
                                // With exactly one flagged child, next already points at it.
                                // Continuing here skips the l0_2.g(nested) assignment below, which
                                // would otherwise replace it.
                                if (count == 1) continue
                            }
                            next = l0_2.g(nested)
                        }
                    }
                    current = current.f
                }
            }
            l0_2.d(children, child)
        }
    }

    /**
     * Resolve accidentals across a measure's chords — apply naturals and key signature.
     */
    fun resolveAccidentals(keySignature: Accidental, notes: ArrayList<Any?>, chords: List<Any?>) {
        for (chordIndex in chords.indices) {
            val chord = chords[chordIndex] as Chord
            if (chord.isRest()) continue

            for (note in chord.notes) {
                applyNaturalAccidental(note as ChordNote, chords, chordIndex, notes, keySignature)
            }

            val innerChords = chord.innerChords
            if (innerChords != null && innerChords.isNotEmpty()) {
                // Inner chord notes look back only at the outer chords before chordIndex, never at
                // other inner chords.
                for (inner in innerChords as List<Chord>) {
                    for (note in inner.notes) {
                        applyNaturalAccidental(note as ChordNote, chords, chordIndex, notes, keySignature)
                    }
                }
            }
        }
    }

    fun applyNaturalAccidental(note: ChordNote, chords: List<Any?>, index: Int, notes: ArrayList<Any?>, keySignature: Accidental) {
        // A written natural is cleared first, so the code below decides afresh whether a natural
        // is needed.
        if (note.accidental == Accidental.NATURAL) {
            note.accidental = Accidental.NONE
        }
        // When no accidental is written, the nearest earlier chord holding this pitch decides: a
        // sharp or flat there is cancelled with a natural, and anything else leaves the note bare.
        // Only that first chord counts.
        if (note.accidental == Accidental.NONE) {
            for (j in index - 1 downTo 0) {
                val prevChord = chords[j] as Chord
                if (prevChord.hasPitch(note.pitch) && prevChord.accidentalAt(note.pitch) != Accidental.NONE) {
                    val acc = prevChord.accidentalAt(note.pitch)
                    if (acc == Accidental.SHARP || acc == Accidental.FLAT) {
                        note.accidental = Accidental.NATURAL
                    }
                    return
                }
            }
            // When no earlier chord has this pitch, a step listed in the key signature gets a
            // natural. pitch % 7 is negative for negative pitches and then never matches.
            if (notes.contains(note.pitch % 7)) {
                note.accidental = Accidental.NATURAL
            }
        } else {
            for (j in index - 1 downTo 0) {
                val prevChord = chords[j] as Chord
                if (prevChord.hasPitch(note.pitch) && prevChord.accidentalAt(note.pitch) != Accidental.NONE) {
                    // An accidental that repeats the one on the nearest earlier chord for this
                    // pitch is dropped as redundant.
                    if (prevChord.accidentalAt(note.pitch) == note.accidental) {
                        note.accidental = Accidental.NONE
                    }
                    return
                }
            }
            // Otherwise the accidental is dropped only when the step is in the key signature and
            // the accidental equals that signature's accidental.
            if (notes.contains(note.pitch % 7) && note.accidental == keySignature) {
                note.accidental = Accidental.NONE
            }
        }
    }

    /**
     * Parse a Firebase Status from string format.
     */
    fun parseStatus(input: String?): Status {
        // Null or empty input maps to 17499 with no message, so the !! below is reached only for
        // non-empty text.
        if (TextUtils.isEmpty(input)) return Status(17499, null, null, null)
        // Only the first colon splits, so "INVALID_EMAIL: bad: x" gives the id "INVALID_EMAIL" and
        // the description "bad: x". Both parts are trimmed.
        val parts = input!!.split(":", limit = 2).toTypedArray()
        val brandId = parts[0].trim()
        val description = if (parts.size > 1) parts[1].trim() else null
        return statusFromErrorCode(brandId, description)
    }

    /**
     * Map Firebase error code string to Status.
     */
    fun statusFromErrorCode(brandId: String, description: String?): Status {
        // Matching is exact and case-sensitive. Several ids share one code, and anything unlisted
        // becomes 17499.
        val statusCode = when (brandId) {
            "USER_CANCELLED" -> 18001
            "INVALID_RECIPIENT_EMAIL" -> 17033
            "WEB_CONTEXT_ALREADY_PRESENTED" -> 17057
            "INTERNAL_SUCCESS_SIGN_OUT" -> 17091
            "INVALID_IDP_RESPONSE", "INVALID_LOGIN_CREDENTIALS", "INVALID_PENDING_TOKEN" -> 17004
            "DYNAMIC_LINK_NOT_ACTIVATED" -> 17068
            "QUOTA_EXCEEDED" -> 17052
            "WEB_NETWORK_REQUEST_FAILED" -> 17061
            "INVALID_RECAPTCHA_VERSION" -> 17206
            "RECAPTCHA_NOT_ENABLED" -> 17200
            "EXPIRED_OOB_CODE" -> 17029
            "UNAUTHORIZED_DOMAIN" -> 17038
            "INVALID_OOB_CODE" -> 17030
            "MISSING_EMAIL" -> 17034
            "INVALID_CODE" -> 17044
            "INVALID_HOSTING_LINK_DOMAIN" -> 17214
            "TOKEN_EXPIRED" -> 17021
            "INVALID_TENANT_ID" -> 17079
            "ALTERNATE_CLIENT_IDENTIFIER_REQUIRED" -> 18002
            "INVALID_SESSION_INFO" -> 17046
            "SECOND_FACTOR_EXISTS" -> 17087
            "INVALID_EMAIL", "INVALID_IDENTIFIER" -> 17008
            "ADMIN_ONLY_OPERATION" -> 17085
            "MISSING_OR_INVALID_NONCE" -> 17094
            "INVALID_CERT_HASH" -> 17064
            "NO_SUCH_PROVIDER" -> 17016
            "MFA_ENROLLMENT_NOT_FOUND" -> 17084
            "MISSING_PASSWORD" -> 17035
            "CREDENTIAL_TOO_OLD_LOGIN_AGAIN" -> 17014
            "TIMEOUT", "<<Network Error>>" -> 17020
            "INVALID_REQ_TYPE" -> 17207
            "INVALID_RECAPTCHA_ACTION" -> 17203
            "OPERATION_NOT_ALLOWED", "PASSWORD_LOGIN_DISABLED" -> 17006
            "WEB_INTERNAL_ERROR" -> 17062
            "SECOND_FACTOR_LIMIT_EXCEEDED" -> 17088
            "MISSING_MFA_ENROLLMENT_ID" -> 17082
            "USER_NOT_FOUND", "EMAIL_NOT_FOUND" -> 17011
            "CAPTCHA_CHECK_FAILED" -> 17056
            "WEAK_PASSWORD" -> 17026
            "UNSUPPORTED_FIRST_FACTOR" -> 17089
            "INVALID_SENDER" -> 17032
            "MISSING_PHONE_NUMBER" -> 17041
            "INVALID_DYNAMIC_LINK_DOMAIN" -> 17074
            "MISSING_MFA_PENDING_CREDENTIAL" -> 17081
            "UNSUPPORTED_PASSTHROUGH_OPERATION" -> 17095
            "EMAIL_EXISTS" -> 17007
            "INVALID_ID_TOKEN" -> 17017
            "WEB_STORAGE_UNSUPPORTED" -> 17065
            "MISSING_CLIENT_TYPE" -> 17204
            "MISSING_RECAPTCHA_VERSION" -> 17205
            "UNVERIFIED_EMAIL" -> 17086
            "REJECTED_CREDENTIAL" -> 17075
            "INVALID_MFA_PENDING_CREDENTIAL" -> 17083
            "INVALID_VERIFICATION_PROOF" -> 17049
            "INVALID_PROVIDER_ID" -> 17071
            "CREDENTIAL_MISMATCH" -> 17002
            "WEB_CONTEXT_CANCELED" -> 17058
            "REQUIRES_SECOND_FACTOR_AUTH" -> 17078
            "MISSING_CLIENT_IDENTIFIER" -> 17093
            "INVALID_MESSAGE_PAYLOAD" -> 17031
            "RESET_PASSWORD_EXCEED_LIMIT", "TOO_MANY_ATTEMPTS_TRY_LATER" -> 17010
            "INVALID_CUSTOM_TOKEN" -> 17000
            "INVALID_PASSWORD" -> 17009
            "INVALID_RECAPTCHA_TOKEN" -> 17202
            "SESSION_EXPIRED" -> 17051
            "MISSING_CODE" -> 17043
            "FEDERATED_USER_ID_ALREADY_LINKED" -> 17025
            "MISSING_RECAPTCHA_TOKEN" -> 17201
            "USER_DISABLED" -> 17005
            "INVALID_PHONE_NUMBER" -> 17042
            "INVALID_APP_CREDENTIAL" -> 17028
            "MISSING_CONTINUE_URI" -> 17040
            "MISSING_SESSION_INFO" -> 17045
            "EMAIL_CHANGE_NEEDS_VERIFICATION" -> 17090
            "UNSUPPORTED_TENANT_OPERATION" -> 17073
            else -> 17499
        }
        if (statusCode == 17499) {
            // Unknown code: keep the original error text as the message
            return if (description != null) {
                // For example, ("FOO", "bar") gives Status(17499, "FOO:bar").
                Status(statusCode, "$brandId:$description", null, null)
            } else {
                Status(statusCode, brandId, null, null)
            }
        }
        // Known ids keep only the description, which may be null, and the id itself is not put in
        // the message.
        return Status(statusCode, description, null, null)
    }

    /**
     * Run a callable with lax StrictMode thread policy.
     */
    fun runWithLaxStrictMode(context: Context, callable: Callable<*>): Any? {
        try {
            val oldPolicy = StrictMode.getThreadPolicy()
            try {
                // The builder starts from the current policy, so only disk reads and writes are
                // relaxed and the other checks stay as they were.
                val permissive = StrictMode.ThreadPolicy.Builder(oldPolicy)
                    .permitDiskReads()
                    .permitDiskWrites()
                    .build()
                StrictMode.setThreadPolicy(permissive)
                return callable.call()
            } finally {
                // Restoring in finally brings back the caller's policy even when callable throws.
                StrictMode.setThreadPolicy(oldPolicy)
            }
        } catch (throwable: Throwable) {
            f7.h_2.e("Unexpected exception.", throwable)
            zzbtq.zza(context).zzh(throwable, "StrictModeUtil.runWithLaxStrictMode")
            // Any failure, including one thrown by callable, is logged, reported and turned into
            // null. Callers therefore cannot tell a null result from a failure.
            return null
        }
    }

    /**
     * Registers a back press callback for the current composition while [enabled] is true.
     */
    fun backHandler(enabled: Boolean, onBack: zb.a_2, composer: n0.p_2, changed: Int) {
        composer.S(-361453782)
        if ((((if (composer.g(enabled)) 4 else 2) or changed or (if (composer.f(onBack)) 32 else 16)) and 0x13) == 18 && composer.x()) {
            composer.L()
        } else {
            val currentOnBack = n0.d_2.L(onBack, composer)
            composer.R(-971159753)
            var remembered = composer.G()
            val empty = l_2.a
            // The callback object is created once for this slot and then kept across
            // recompositions.
            if (remembered === empty) {
                remembered = e.e_2(enabled, currentOnBack)
                composer.Z(remembered)
            }
            val backCallback = remembered as e.e_2
            composer.p(false)
            composer.R(-971159481)
            val callbackChanged = composer.f(backCallback) or composer.g(enabled)
            var enableEffect = composer.G()
            // The effect lambda is rebuilt whenever the callback instance or enabled changes.
            if (callbackChanged || enableEffect === empty) {
                enableEffect = e.c_2(backCallback, enabled)
                composer.Z(enableEffect)
            }
            val sideEffect = enableEffect as zb.a_2
            composer.p(false)
            n0.d_2.g(sideEffect, composer)
            composer.R(-2068013981)
            var owner = composer.k(e.h_2.a) as a0_2?
            composer.R(1680121597)
            // Owner lookup order is the composition local, then the view tree, then the Context
            // wrapper chain. The method throws only when all three fail.
            if (owner == null) {
                val view = composer.k(LocalView) as View
                owner = gc.h_2.P(gc.h_2.R(gc.h_2.Q(view, d.b0_2.b), d.b0_2.c)) as a0_2?
            }
            composer.p(false)
            if (owner == null) {
                // Walk up the context wrappers looking for an owner
                var context = composer.k(LocalContext) as Context?
                while (true) {
                    if (context is ContextWrapper) {
                        // The walk stops at the first wrapper that is an a0_2. Reaching a Context
                        // that is not a ContextWrapper ends it with null.
                        if (context !is a0_2) {
                            context = context.baseContext
                            continue
                        }
                    } else {
                        context = null
                    }
                    owner = context as a0_2?
                    break
                }
            }
            composer.p(false)
            if (owner == null) {
                throw IllegalStateException("No OnBackPressedDispatcherOwner was provided via LocalOnBackPressedDispatcherOwner")
            }
            val dispatcher = owner.a()
            val lifecycleOwner = composer.k(LocalLifecycleOwner) as LifecycleOwner
            composer.R(-971159120)
            val effectInputsChanged = composer.f(dispatcher) or composer.f(lifecycleOwner) or composer.f(backCallback)
            var disposable = composer.G()
            if (effectInputsChanged || disposable === empty) {
                disposable = c0.j_2(dispatcher, lifecycleOwner, backCallback, 4)
                composer.Z(disposable)
            }
            val effectBlock = disposable as zb.c_2
            composer.p(false)
            n0.d_2.c(lifecycleOwner, dispatcher, effectBlock, composer)
        }
        val scope = composer.r()
        if (scope != null) {
            // This is stored so that a later recomposition reruns backHandler with the same
            // enabled, onBack and changed.
            scope.d = e.d_2(enabled, onBack, changed)
        }
    }

    /**
     * Pack two Ints into a Long.
     */
    fun packInts(high: Int, low: Int): Long {
        // This uses the same masking rule as packFloatPair. Without "and 0xFFFFFFFFL", packInts(1,
        // -1) would come out as -1 instead of 0x00000001_FFFFFFFF.
        return (high.toLong() shl 32) or (low.toLong() and 0xFFFFFFFFL)
    }

    /**
     * Pack an Int into the high 32 bits of a Long, leaving the low bits zero.
     */
    fun packIntHigh(value: Int): Long {
        val n = p1.a_2.n
        // The low 32 bits are always zero, so packIntHigh(v) equals packInts(v, 0).
        return (value.toLong() shl 32) or (0L and 0xFFFFFFFFL)
    }

    /**
     * Emits a layout node with the given modifier and content.
     */
    fun contentLayout(modifier: q_2, content: v0.a_2, composer: n0.p_2, changed: Int) {
        composer.S(-2105228848)
        if ((((if (composer.f(modifier)) 4 else 2) or changed) and 0x13) == 18 && composer.x()) {
            composer.L()
        } else {
            val hash = composer.P
            val locals = composer.m()
            val materialized = z0.a_2.c(composer, modifier)
            val constructor = x1.g_2.b
            composer.T()
            if (composer.O) {
                composer.l(constructor)
            } else {
                composer.c0()
            }
            val setMeasurePolicy = x1.g_2.e
            n0.d_2.P(g0_2.a, composer, setMeasurePolicy)
            n0.d_2.P(locals, composer, x1.g_2.d)
            val setHash = x1.g_2.f
            if (composer.O || composer.G() != hash) {
                p9.c_2.p(hash, composer, hash, setHash)
            }
            n0.d_2.P(materialized, composer, x1.g_2.c)
            content.invoke(composer, 6)
            composer.p(true)
        }
        val scope = composer.r()
        if (scope != null) {
            // This is stored so that a later recomposition reruns contentLayout with the same
            // modifier, content and changed.
            scope.d = h0(modifier, content, changed)
        }
    }

    /**
     * Waits for a main-pass pointer event of a matching type whose changes all pass the press checks,
     * and returns its first change.
     */
    suspend fun awaitPressEvent(scope: r1.a0_2): Any? {
        events@ while (true) {
            val event = scope.a(r1.i_2.Main)
            val type = event.c
            val changes = event.a as List<*>
            // Events whose type has neither bit of 0x42 set are ignored.
            if ((type and 0x42) != 0) {
                for (index in 0 until changes.size) {
                    val change = changes[index] as r1.q_2
                    // A single failing change rejects the whole event, and the loop waits for the
                    // next one. The first change is returned only when every change passes.
                    if (change.b() || change.h || !change.d) {
                        continue@events
                    }
                }
                return changes[0]
            }
        }
    }

    /**
     * Formats a range of an array as a list string, marking the owning collection.
     */
    fun rangeToString(elements: Array<Any?>, offset: Int, length: Int, owner: mb.f_2): String {
        // length * 3 + 2 is only the starting capacity, and the builder grows past it as needed.
        val builder = StringBuilder(length * 3 + 2)
        builder.append("[")
        for (index in 0 until length) {
            if (index > 0) {
                builder.append(", ")
            }
            // This reads elements[offset] through elements[offset + length - 1], so the caller
            // must keep that range inside the array.
            val element = elements[offset + index]
            // The identity check stops a collection that contains itself from recursing into its
            // own string form. For example, it prints "[a, (this Collection), 3]".
            if (element === owner) {
                builder.append("(this Collection)")
            } else {
                builder.append(element)
            }
        }
        return builder.append("]").toString()
    }

    /**
     * Resolve effective accidentals in a chord, taking into account key signature
     * and previous chords in the measure.
     */
    fun resolveAccidentalsPass2(
        keySig: Accidental,
        notes: ArrayList<Any?>,
        chords: List<Any?>
    ) {
        // Bare notes receive the accidental inherited from earlier chords or from the key
        // signature, while resolveAccidentals removes accidentals that are redundant.
        for (chordIndex in chords.indices) {
            val chord = chords[chordIndex] as Chord
            if (chord.isRest()) continue

            noteLoop@ for (note in chord.notes) {
                val n = note as ChordNote
                // Notes that already carry an accidental are left unchanged; only bare notes are
                // filled in.
                if (n.accidental != Accidental.NONE) continue
                // Look backward for the most recent chord with this note
                for (k in chordIndex - 1 downTo 0) {
                    val prev = chords[k] as Chord
                    if (prev.hasPitch(n.pitch) && prev.accidentalAt(n.pitch) != Accidental.NONE) {
                        // The note takes the nearest earlier chord's accidental for this pitch,
                        // which may be NATURAL, and the key signature is then not consulted.
                        n.accidental = prev.accidentalAt(n.pitch)
                        continue@noteLoop
                    }
                }
                // If no preceding chord, check key signature
                applyKeyAccidental(n, notes, keySig)
            }

            val innerChords = chord.innerChords
            if (innerChords != null && innerChords.isNotEmpty()) {
                for (inner in innerChords as List<Chord>) {
                    innerNoteLoop@ for (note in inner.notes) {
                        val n = note as ChordNote
                        if (n.accidental != Accidental.NONE) continue
                        for (k in chordIndex - 1 downTo 0) {
                            val prev = chords[k] as Chord
                            if (prev.hasPitch(n.pitch) && prev.accidentalAt(n.pitch) != Accidental.NONE) {
                                n.accidental = prev.accidentalAt(n.pitch)
                                continue@innerNoteLoop
                            }
                        }
                        applyKeyAccidental(n, notes, keySig)
                    }
                }
            }
        }
    }

    fun applyKeyAccidental(note: ChordNote, notes: ArrayList<Any?>, keySig: Accidental) {
        // This does nothing when the note already has an accidental or the step list is empty.
        // Otherwise the key accidental is applied only if pitch % 7 is listed.
        if (note.accidental != Accidental.NONE) return
        if (notes.isEmpty()) return
        // Check if the note's step appears in the key signature list
        if (notes.indexOf(note.pitch % 7) != -1) {
            note.accidental = keySig
        }
    }

    /**
     * Resolve accidental for a single note by looking back through previous chords.
     */
    fun applyInheritedAccidental(note: ChordNote, bar: Bar) {
        val notes = Localization.accidentalSteps(bar.keySignature())
        val keySig = Localization.keyAccidental(bar.keySignature())
        if (note.accidental != Accidental.NONE || notes.isEmpty()) return

        // Find the position of the current chord
        var currentBeatIndex = -1
        for (i in bar.chords) {
            if (i.notes.contains(note)) {
                // indexOf returns the first chord equal to i, which is i itself unless an earlier
                // chord compares equal.
                currentBeatIndex = bar.chords.indexOf(i)
                break
            }
        }

        // Look backward through the measure
        for (j in currentBeatIndex - 1 downTo 0) {
            // If the note is in no chord of bar.chords, currentBeatIndex stays -1, this range is
            // empty, and only the key signature is checked. otherChords are never searched.
            val prev = bar.chords[j]
            if (prev.hasPitch(note.pitch) && prev.accidentalAt(note.pitch) != Accidental.NONE) {
                note.accidental = prev.accidentalAt(note.pitch)
                return
            }
        }

        // Check key signature
        if (notes.contains(note.pitch % 7)) {
            note.accidental = keySig
        }
    }

    /**
     * Get list of currently connected audio input devices.
     */
    fun getAudioInputDevices(context: Context): ArrayList<android.media.AudioDeviceInfo> {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)

        val result = ArrayList<android.media.AudioDeviceInfo>()
        for (device in devices) {
            val type = device.type
            // Telephony, remote submix and FM tuner inputs are left out. Every other input is
            // returned in the order getDevices gives.
            if (type == android.media.AudioDeviceInfo.TYPE_TELEPHONY ||
                type == android.media.AudioDeviceInfo.TYPE_REMOTE_SUBMIX ||
                type == android.media.AudioDeviceInfo.TYPE_FM_TUNER) {
                continue
            }
            result.add(device)
        }
        return result
    }

    /**
     * Begin a trace section.
     */
    fun beginTrace(section: String) {
        // Trace.beginSection rejects names longer than 127 characters, so a longer name is cut to
        // its first 127. Each call needs a matching Trace.endSection on the same thread.
        val name = if (section.length > 127) section.substring(0, 127) else section
        android.os.Trace.beginSection(name)
    }

    /**
     * Find a saved audio device matching the preferences.
     */
    fun findSavedAudioDevice(context: Context): android.media.AudioDeviceInfo? {
        val prefs = getAppPreferences()
        // Only the presence of audioInput.deviceType decides whether a device was saved, and a
        // missing name reads as "". For example, type 7 with name "USB Mic" gives "7|USB Mic".
        val savedKey = if (prefs.contains("audioInput.deviceType")) {
            val type = prefs.getInt("audioInput.deviceType", 0)
            val name = prefs.getString("audioInput.deviceName", "")
            "$type|$name"
        } else null

        if (savedKey != null) {
            val devices = getAudioInputDevices(context)
            for (device in devices) {
                val typeName = "${device.type}|${device.productName?.toString() ?: ""}"
                // Type and product name must both match, and the first match wins, so two
                // identical devices cannot be told apart.
                if (typeName == savedKey) {
                    return device
                }
            }
        }
        return null
    }

    /**
     * Fast approximation of cube root with two refinement steps.
     */
    fun fastCubeRoot(x: Float): Float {
        val approx = java.lang.Float.intBitsToFloat(
            ((java.lang.Float.floatToRawIntBits(x).toLong() and 0x1ffffffffL) / 3).toInt() + 709952852
        )
        // Each step is Newton's method for a³ = x, namely a' = a - (a - x/a²)/3. Starting from 3.3
        // for x = 27, the two steps give about 3.0264 and then 3.0002.
        val refined = approx - (approx - x / (approx * approx)) * 0.33333334f
        return refined - (refined - x / (refined * refined)) * 0.33333334f
    }

    /**
     * Find the nearest ancestor node whose key equals the given one.
     */
    fun findAncestorByKey(node: x1.j_2, key: Any?): o1_2? {
        val source = (node as p_2).a_3
        if (!source.v_3) {
            throw IllegalStateException("visitAncestors called on an unattached node")
        }
        var ancestor: p_2? = source.e
        var currentNode: b0_2? = l0_2.E(node)
        while (currentNode != null) {
            if (((currentNode.F.f as p_2).d and 0x40000) != 0) {
                while (ancestor != null) {
                    if ((ancestor.c and 0x40000) != 0) {
                        var current: p_2? = ancestor
                        var nested: p0.d_2<p_2>? = null
                        while (current != null) {
                            if (current is o1_2) {
                                val semantic = current as o1_2
                                // This matches on key alone, so a node of any class with an equal
                                // key is returned. The first hit in walk order is the one
                                // returned.
                                if (key == semantic.i()) {
                                    return semantic
                                }
                            } else if ((current.c and 0x40000) != 0 && current is x1.k) {
                                var childNode = (current as x1.k).x_3
                                var count = 0
                                while (childNode != null) {
                                    if ((childNode.c and 0x40000) != 0) {
                                        count++
                                        if (count == 1) {
                                            current = childNode
                                        } else {
                                            if (nested == null) {
                                                nested = p0.d_2(arrayOfNulls<p_2>(16))
                                            }
                                            if (current != null) {
                                                nested.b(current)
                                                current = null
                                            }
                                            nested.b(childNode)
                                        }
                                    }
                                    childNode = childNode.f
                                }
                                if (count == 1) continue
                            }
                            current = l0_2.g(nested)
                        }
                    }
                    ancestor = ancestor.e
                }
            }
            currentNode = currentNode.s()
            ancestor = currentNode?.F?.e as m1_2?
        }
        return null
    }

    /**
     * Find the nearest ancestor node with the same key and class.
     */
    fun findAncestorSameType(semantic: o1_2): o1_2? {
        val source = (semantic as p_2).a_3
        if (!source.v_3) {
            throw IllegalStateException("visitAncestors called on an unattached node")
        }
        var ancestor: p_2? = source.e
        var currentNode: b0_2? = l0_2.E(semantic)
        while (currentNode != null) {
            if (((currentNode.F.f as p_2).d and 0x40000) != 0) {
                while (ancestor != null) {
                    if ((ancestor.c and 0x40000) != 0) {
                        var current: p_2? = ancestor
                        var nested: p0.d_2<p_2>? = null
                        while (current != null) {
                            if (current is o1_2) {
                                val found = current as o1_2
                                // Both key and class must match, unlike findAncestorByKey, which
                                // accepts any class.
                                if (semantic.i() == found.i() &&
                                    semantic::class.java == found::class.java) {
                                    return found
                                }
                            } else if ((current.c and 0x40000) != 0 && current is x1.k) {
                                var childNode = (current as x1.k).x_3
                                var count = 0
                                while (childNode != null) {
                                    if ((childNode.c and 0x40000) != 0) {
                                        count++
                                        if (count == 1) {
                                            current = childNode
                                        } else {
                                            if (nested == null) {
                                                nested = p0.d_2(arrayOfNulls<p_2>(16))
                                            }
                                            if (current != null) {
                                                nested.b(current)
                                                current = null
                                            }
                                            nested.b(childNode)
                                        }
                                    }
                                    childNode = childNode.f
                                }
                                if (count == 1) continue
                            }
                            current = l0_2.g(nested)
                        }
                    }
                    ancestor = ancestor.e
                }
            }
            currentNode = currentNode.s()
            ancestor = currentNode?.F?.e as m1_2?
        }
        return null
    }

    /**
     * Extract only the accidentals from a list of ChordNote.
     */
    fun extractAccidentals(notes: ArrayList<Any?>): ArrayList<Any?> {
        // The result lines up index for index with notes, so applyAccidentals can write it back.
        val result = ArrayList<Any?>(notes.size)
        for (note in notes) {
            result.add((note as ChordNote).accidental)
        }
        return result
    }

    /**
     * Collect all notes, including those of inner chords, from a list of bars.
     */
    fun collectAllElements(bars: List<Any?>): ArrayList<Any?> {
        val result = ArrayList<Any?>()
        for (element in bars) {
            val bar = element as Bar
            // Within each bar, chords come before otherChords, and within a chord its own notes
            // come before its inner chords' notes. Duplicates are kept.
            val lists = listOf<List<Chord>>(bar.chords, bar.otherChords)
            for (list in lists) {
                for (chord in list) {
                    result.addAll(chord.notes)
                    val inner = chord.innerChords
                    if (inner != null) {
                        for (innerChord in inner as List<Chord>) {
                            result.addAll(innerChord.notes)
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Get column index safely with backtick fallback.
     */
    fun getColumnIndexSafe(cursor: Cursor, columnName: String): Int {
        val index = cursor.getColumnIndex(columnName)
        if (index >= 0) return index
        // The lookup retries with the name in backticks, so "order" becomes "`order`". If that is
        // missing too, getColumnIndexOrThrow throws IllegalArgumentException.
        return cursor.getColumnIndexOrThrow("`$columnName`")
    }

    /**
     * Get the system emoji consistency set, or an empty set when unavailable.
     */
    fun getEmojiConsistencySet(): Set<*> {
        try {
            // The method is looked up by reflection, and a missing class or method, or any other
            // error, yields an empty set.
            val emojiConsistencyClass = Class.forName("android.text.EmojiConsistency")
            val method = emojiConsistencyClass.getMethod("getEmojiConsistencySet")
            val result = method.invoke(null)
            if (result != null) {
                val set = result as Set<*>
                for (item in set) {
                    // One element that is not an IntArray makes the whole result empty rather than
                    // a partial set.
                    if (item !is IntArray) {
                        return Collections.EMPTY_SET
                    }
                }
                return set
            }
            return Collections.EMPTY_SET
        } catch (e: Throwable) {
            return Collections.EMPTY_SET
        }
    }

    /**
     * Get audio latency correction in milliseconds.
     */
    fun getAudioLatencyCorrection(): Int = Math.max(-LATENCY_MAX_MS, Math.min(LATENCY_MAX_MS, getAppPreferences().getInt("audioInput.latencyCorrectionMs", 0)))

    /**
     * Get the selected text.
     */
    fun selectedText(buffer: m2.t_2): g2.f_2 {
        val content = buffer.a_3
        val start = g2.i0.e(buffer.b)
        val end = g2.i0.d(buffer.b)
        return content.subSequence(start, end)
    }

    /**
     * Get text after the cursor position.
     */
    fun textAfterCursor(buffer: m2.t_2, length: Int): g2.f_2 {
        val content = buffer.a_3
        val end = g2.i0.d(buffer.b)
        val maxLength = end + length
        // The end is clamped to the text length, so end 10 with length 5 and text length 12 gives
        // 10..12.
        val actualEnd = Math.min(maxLength, buffer.a_3.a.length)
        return content.subSequence(end, actualEnd)
    }

    /**
     * Get text before the cursor position.
     */
    fun textBeforeCursor(buffer: m2.t_2, length: Int): g2.f_2 {
        val content = buffer.a_3
        val start = g2.i0.e(buffer.b) - length
        // The start is clamped at 0, so start 3 with length 5 gives 0..3.
        val actualStart = Math.max(0, start)
        val end = g2.i0.e(buffer.b)
        return content.subSequence(actualStart, end)
    }

    /**
     * Check whether a byte is not a UTF-8 continuation byte.
     */
    fun isUtf8LeadByte(byte: Byte): Boolean {
        // Byte is signed, so the continuation bytes 0x80..0xBF are -128..-65 and fail this test.
        // For example, 0xC3 is -61 and counts as a lead byte, while 0xA9 is -87 and does not.
        // ASCII 0x00..0x7F always passes.
        return byte > -65
    }

    /**
     * Create an item whose step is started from the given lambda, with the item as receiver and completion.
     */
    fun createFromLambda(lambda: zb.e_2): gc.g_2 {
        val item = gc.g_2()
        val id = i0.d(item, item, lambda)
        item.c = id
        return item
    }

    /** Linear interpolation: lerp(a, b, t) = t*b + (1-t)*a */
    fun lerp(a: Float, b: Float, t: Float): Float = t * b + (1 - t) * a
}
