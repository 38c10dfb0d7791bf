package notation

import actions.ActionCallback
import ads.AdServices
import android.app.AppOpsManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.Process
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.ExtractedText
import android.widget.Button
import android.widget.EdgeEffect
import android.widget.EditText
import androidx.collection.ArrayMap
import collections.Capacities
import com.google.android.gms.internal.ads.zzbbw
import com.google.android.gms.internal.ads.zzfsb
import com.google.android.gms.internal.ads.zzfsc
import com.google.android.gms.internal.ads.zzfui
import com.google.android.gms.internal.ads.zzfvh
import com.sc.scorecreator.R
import common.Lists
import compat.EdgeEffectApi31
import compat.EdgeEffectPre31
import coroutines.CompletedExceptionally
import coroutines.JobStates
import datastore.PreferenceKey
import drawables.DrawableManager
import enums.Ordinals
import focus.FocusKinds
import geometry.OffsetMath
import geometry.Rect
import geometry.SizeMath
import gestures.DragGestures
import glyphs.Beam
import glyphs.ChordLayout
import glyphs.FingeringLabel
import glyphs.Glyph
import glyphs.NoteLabel
import glyphs.StemGroup
import glyphs.StringLabel
import imaging.ColumnFilter
import imaging.RowFilter
import input.TextFieldValue
import layout.Metrics
import layout.NodeOwners
import layout.NoteOrderComparator
import lists.ListAccess
import logging.AdLog
import model.Accidental
import app.model.Chord
import model.Clef
import model.ClickCounter
import app.model.DrumMap
import app.model.Note
import app.model.NoteHead
import app.model.NoteType
import model.Ornament
import model.PlayingTechnique
import modifier.ModifierNode
import mouse.MouseSelectionObserver
import node.ObserveCallbacks
import node.ObserverNode
import node.ObserverScope
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import platform.ComposeOwnerView
import platform.StringBuilders
import platform.ViewConfiguration
import pointer.AwaitPointerEventScope
import pointer.PointerChangeChecks
import pointer.PointerEvent
import pointer.PointerEventPass
import pointer.PointerInputChange
import pointer.PointerInputScope
import ranges.TextRanges
import recycler.LayoutState
import recycler.OrientationHelper
import recycler.RecyclerLayoutParams
import recycler.ScrollState
import savedstate.SavedStateOwner
import scope.ScopeCoroutine
import selection.SelectionModes
import selection.TextSelectionState
import shared.AdFlags
import shared.IndexedComparator
import strings.Messages
import app.score.NoopClickListener
import app.score.TapTempoTouchListener
import textinput.DragCallback
import textinput.DragObserver
import textinput.GestureBlock
import textinput.SelectionDragCallback
import ui.ZServoPolicy
import unit.DensityScale
import java.io.IOException
import java.util.Collections
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.stream.IntStream
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Static helpers for score glyph layout, parcel writing, pointer gestures and small platform utilities.
 */
object NotationUtils {

    /**
     * Glyph for the chord's ornament (turns, mordents, trill, arpeggios, strums, tremolo), or null.
     */
    @JvmStatic
    fun ornamentGlyph(chord: Chord, x: Float, hasStem: Boolean, stemUp: Boolean, clef: Clef, headWidth: Float, step: Float): Glyph? {
        if (!chord.isRest()) {
            val ornament = chord.ornament
            val trill = Ornament.TRILL
            // 262144 is the chord option that suppresses the trill sign
            if (ornament != trill || !chord.hasOption(262144)) {
                val current = chord.ornament
                val lowerMordent = Ornament.LOWER_MORDENT
                val upperMordent = Ornament.UPPER_MORDENT
                val invertedTurn = Ornament.INVERTED_TURN
                val bass = Clef.F
                val treble = Clef.G
                val raise = 3
                val regularTurn = Ornament.REGULAR_TURN
                // Turns, mordents and trill share one height rule: the sign is placed from the
                // highest note. Stem mark 1 raises it by 6 when the stem goes up; any other stem
                // mark raises an unflagged chord by 3.
                if (current == regularTurn || current == invertedTurn || current == upperMordent || current == lowerMordent || current == trill) {
                    var cap = 16
                    // base is the highest line that maps to height 0: 16 in treble, 18 in bass, 17
                    // in any other clef.
                    val base = if (clef == treble) 16 else if (clef == bass) 18 else 17
                    val offset = chord.highestLine() - base
                    var line: Int
                    if (chord.stemMark == 1) {
                        line = offset + (if (hasStem && stemUp) 6 else 0)
                    } else {
                        line = offset + (if (chord.hasFlag()) 0 else raise)
                    }
                    if (line < 0) {
                        line = 0
                    }
                    if (line <= 16) {
                        cap = line
                    }
                    val type = chord.ornament
                    val code: Char
                    if (type == regularTurn) {
                        code = (1873 + cap).toChar()
                    } else if (type == invertedTurn) {
                        code = (1893 + cap).toChar()
                    } else if (type == upperMordent) {
                        code = (2310 + cap).toChar()
                    } else if (type == lowerMordent) {
                        code = (2329 + cap).toChar()
                    } else if (type != trill) {
                        code = '\u0000'
                    } else {
                        code = (2348 + cap).toChar()
                    }
                    return Glyph(code, x)
                }
                val arpeggio = Ornament.ARPEGGIO
                val strumDown = Ornament.STRUM_DOWN
                val strumUp = Ornament.STRUM_UP
                val arpeggioDown = Ornament.ARPEGGIO_DOWN
                // Arpeggios and strums are placed left of the heads and of any accidentals, and
                // centred vertically on the chord.
                if (current == arpeggio || current == arpeggioDown || current == strumUp || current == strumDown) {
                    var lowest = chord.lowestLine()
                    val highest = chord.highestLine()
                    val start: Int
                    if (clef == treble) {
                        start = lowest + 2
                    } else if (clef == bass) {
                        start = lowest
                    } else {
                        start = lowest + 1
                    }
                    val y: Float
                    val glyphCode: Int
                    // A span of up to 8 lines uses the short glyph centred in an 8-line box; wider
                    // chords use the long glyph. Integer division truncates. Example: treble,
                    // lowest 10, highest 14: start is 12, y = (12 - 4 / 2) * step = 10 * step.
                    if (highest - lowest <= 8) {
                        y = (start - (lowest + 8 - highest) / 2) * step
                        glyphCode = 2405
                    } else {
                        // start was taken before this shift, so the extra 12 only affects the
                        // centring. Example: treble, lowest 10, highest 22: lowest becomes 22 and
                        // y = 12 * step.
                        lowest += 12
                        y = (start - (lowest - highest) / 2) * step
                        glyphCode = 2406
                    }
                    val sorted = ArrayList<Note>()
                    sorted.addAll(chord.notes)
                    Collections.sort(sorted, IndexedComparator(15))
                    val left = x - headWidth - 2.0f
                    var column = 0.0f
                    var minX = left
                    var previous = -1
                    // An accidental within 4 positions of the previous accidental moves one
                    // headWidth further left; minX ends at the leftmost column. Example: x 100,
                    // headWidth 10: left is 88, the first column 78, a close second 68.
                    for (index in 0 until sorted.size) {
                        val note = sorted[index]
                        if (note.accidental != Accidental.NONE) {
                            if (previous != -1 && note.position - previous < 4) {
                                column -= headWidth
                            } else {
                                column = left - headWidth
                            }
                            minX = min(minX, column)
                            previous = note.position.toInt()
                        }
                    }
                    val glyph = Glyph(glyphCode.toChar(), minX, y)
                    val type = chord.ornament
                    glyph.downward = type == arpeggioDown
                    glyph.strum = if (type == strumUp) -1 else if (type == strumDown) 1 else 0
                    return glyph
                }
                // No tremolo glyph on 32nd or 64th durations. A stroke count of 0 also yields
                // none.
                if (current == Ornament.TREMOLO) {
                    val duration = chord.duration
                    if (duration != NoteType.T32TH && duration != NoteType.S64TH) {
                        val strokes = tremoloStrokes(chord)
                        val neutral = Clef.NEUTRAL
                        val glyphCode: Int
                        var line: Int
                        // With the stem down the strokes are placed from the lowest note line;
                        // otherwise from the highest. Drum clefs take the line from DrumMap plus
                        // 10 instead of the clef shift.
                        if (!stemUp && hasStem) {
                            if (strokes == 3) {
                                glyphCode = 2411
                            } else if (strokes == 2) {
                                glyphCode = 2413
                            } else if (strokes == 1) {
                                glyphCode = 2415
                            } else {
                                glyphCode = 0
                            }
                            if (clef != neutral) {
                                line = chord.lowestLine()
                                if (clef == treble) {
                                    line += 2
                                } else if (clef != bass) {
                                    line++
                                }
                            } else {
                                line = DrumMap.bottomLine(chord)
                                line += 10
                            }
                        } else {
                            if (strokes == 3) {
                                glyphCode = 2410
                            } else if (strokes == 2) {
                                glyphCode = 2412
                            } else if (strokes == 1) {
                                glyphCode = 2414
                            } else {
                                glyphCode = 0
                            }
                            if (clef != neutral) {
                                line = chord.highestLine()
                                if (clef == treble) {
                                    line += 2
                                } else if (clef != bass) {
                                    line++
                                }
                            } else {
                                line = DrumMap.topLine(chord)
                                line += 10
                            }
                        }
                        // glyphCode stays 0 when strokes is outside 1..3, and null is returned.
                        if (glyphCode != 0) {
                            val glyph = Glyph(glyphCode.toChar(), x, line * step)
                            // style 3 is a buzz roll, drawn with a "z" next to the strokes
                            if (chord.tremoloStyle == 3) {
                                glyph.text = "z"
                                glyph.textScale = 1.8f
                            }
                            return glyph
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Number of tremolo strokes still to draw once the flags are taken into account.
     */
    @JvmStatic
    fun tremoloStrokes(chord: Chord): Int {
        // Strokes asked for by the style, minus one per flag already on the stem, never below 0.
        // Example: style 0 asks for 3, so a sixteenth (2 flags) keeps 1; style 1 on an eighth
        // gives 0.
        val style = chord.tremoloStyle
        var flags = 1
        // Style 3 always gives a single stroke, whatever the flags.
        if (style == 3) {
            return 1
        }
        val strokes = if (style == 1) 1 else if (style == 2) 2 else 3
        // Flag count: 0 without a flag, 1 for an eighth, 2 for a sixteenth, 3 for any other
        // flagged duration.
        if (!chord.hasFlag()) {
            flags = 0
        } else {
            val duration = chord.duration
            if (duration != NoteType.EIGHTH) {
                flags = if (duration == NoteType.SIXTEENTH) 2 else 3
            }
        }
        return max(0, strokes - flags)
    }

    @JvmStatic
    fun stemMarkGlyph(chord: Chord, clef: Clef, forced: Boolean, forcedUp: Boolean, stemUp: Boolean): Char {
        val rest = chord.isRest()
        var shift = 2
        if (rest) {
            val kind = Ordinals.of(chord.stemMark)
            if (kind == 1) {
                if (forced) {
                    if (forcedUp) {
                        return '\u02c5'
                    }
                    return '\u02b0'
                }
                return '\u02c1'
            }
            if (kind == 2) {
                if (forced) {
                    if (forcedUp) {
                        return '\u0637'
                    }
                    return '\u0622'
                }
                return '\u0633'
            }
            if (kind == 3) {
                if (forced) {
                    if (forcedUp) {
                        return '\u065e'
                    }
                    return '\u0649'
                }
                return '\u065a'
            }
            if (kind == 4) {
                if (forced) {
                    if (forcedUp) {
                        return '\u0685'
                    }
                    return '\u0670'
                }
                return '\u0681'
            }
            if (kind == 5) {
                if (forced) {
                    if (forcedUp) {
                        return '\u06ac'
                    }
                    return '\u0697'
                }
                return '\u06a8'
            }
        } else {
            val mark = chord.stemMark
            if (mark != 1) {
                val kind = Ordinals.of(mark)
                val bass = Clef.F
                val treble = Clef.G
                val base: Int = when (kind) {
                    1 -> if (clef == treble) 696 else if (clef == bass) 694 else 695
                    2 -> if (clef == treble) 1578 else if (clef == bass) 1576 else 1577
                    3 -> if (clef == treble) 1617 else if (clef == bass) 1615 else 1616
                    4 -> if (clef == treble) 1656 else if (clef == bass) 1654 else 1655
                    5 -> if (clef == treble) 1695 else if (clef == bass) 1693 else 1694
                    else -> return '\u0000'
                }
                // The code steps by one per line above base. Whole notes and stem-down chords go 6
                // lower; stem-up 32nd and 64th notes go 1 and 2 higher. Example: treble, kind 1,
                // highest 18, stem-down quarter: 696 + 18 - 6 = 708, and 18 <= 19 shifts it to
                // 707.
                var code = (chord.highestLine() + base).toChar().code
                val duration = chord.duration
                val whole = NoteType.WHOLE
                if (duration == whole || !stemUp) {
                    code -= 6
                    code = code.toChar().code
                }
                if (duration == NoteType.T32TH && stemUp) {
                    code++
                    code = code.toChar().code
                }
                if (duration == NoteType.S64TH && stemUp) {
                    code += 2
                    code = code.toChar().code
                }
                if (duration != whole && !stemUp) {
                    if (clef == treble) {
                        if (chord.highestLine() <= 19) {
                            shift = 1
                        }
                    } else {
                        if (clef != Clef.C) {
                            return code.toChar()
                        }
                        if (chord.highestLine() <= 20) {
                            shift = 1
                        }
                    }
                    return (code - shift).toChar()
                }
                return code.toChar()
            }
        }
        return '\u0000'
    }

    /**
     * True when every change of the event comes from pointer type 2 (mouse).
     */
    @JvmStatic
    fun isMouseEvent(event: PointerEvent): Boolean {
        // An event with no changes counts as a mouse event.
        val changes = event.changes
        val size = changes.size
        for (index in 0 until size) {
            if (changes[index].type != 2) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun observeSnapshot(node: ModifierNode, block: Function0<*>) {
        // The observer scope is created once and cached on the node, so later calls reuse it. The
        // node must be an ObserverNode and its owner a ComposeOwnerView, or the casts throw.
        var observerScope = node.observerScope
        if (observerScope == null) {
            observerScope = ObserverScope(node as ObserverNode)
            node.observerScope = observerScope
        }
        (NodeOwners.requireOwner(node) as ComposeOwnerView).snapshotObserver.observeReads(observerScope, ObserveCallbacks.onReadsChanged, block)
    }

    @JvmStatic
    fun setEdgeEffectDistance(edgeEffect: EdgeEffect, f: Float, f2: Float): Float {
        // From API 31 the edge effect reports how much pull it consumed. Before that no such
        // result exists, so the full distance f is returned.
        return if (Build.VERSION.SDK_INT >= 31) {
            EdgeEffectApi31.onPullDistance(edgeEffect, f, f2)
        } else {
            EdgeEffectPre31.onPull(edgeEffect, f, f2)
            f
        }
    }

    @JvmStatic
    fun roundDoubleToInt(d: Double): Int {
        // NaN has no integer value and throws. Values beyond the Int range clamp, e.g. 3.0e10
        // gives 2147483647.
        if (d.isNaN()) {
            throw IllegalArgumentException("Cannot round NaN value.")
        }
        if (d > Int.MAX_VALUE.toDouble()) {
            return Int.MAX_VALUE
        }
        return if (d < Int.MIN_VALUE.toDouble()) {
            Int.MIN_VALUE
        } else {
            d.roundToInt()
        }
    }

    @JvmStatic
    fun roundFloatToInt(f: Float): Int {
        // NaN throws; roundToInt clamps out-of-range floats to the Int bounds.
        if (f.isNaN()) {
            throw IllegalArgumentException("Cannot round NaN value.")
        }
        return f.roundToInt()
    }

    /**
     * Passing null clears the tag that findSavedStateOwner reads.
     */
    @JvmStatic
    fun setSavedStateOwner(view: View, f_: SavedStateOwner?) {
        view.setTag(R.id.view_tree_saved_state_registry_owner, f_)
    }

    /**
     * Zero and one element return fixed immutable sets. Larger inputs go into a LinkedHashSet that
     * keeps first-seen order and drops duplicates, so setOf(a, b, a) has size 2.
     */
    @JvmStatic
    fun setOf(vararg os: Any?): Set<Any?> {
        var i = os.size
        return when (i) {
            0 -> emptySet()
            1 -> Collections.singleton(os[0])
            else -> {
                val set = LinkedHashSet<Any?>(Capacities.mapCapacity(os.size))
                val length = os.size
                i = 0
                while (i < length) {
                    val o = os[i]
                    set.add(o)
                    i++
                }
                set
            }
        }
    }

    /**
     * Runs the block undispatched and returns its result, or the suspended marker when it suspended.
     */
    @JvmStatic
    fun startUndispatched(coroutine: ScopeCoroutine, receiver: ScopeCoroutine, block: Function2<Any?, Any?, Any?>): Any? {
        // The block runs directly on the current thread. A throw is wrapped as
        // CompletedExceptionally instead of escaping, so it goes through the job's completion like
        // a result.
        val result: Any? = try {
            block.invoke(receiver, coroutine)
        } catch (e: Throwable) {
            CompletedExceptionally(false, e)
        }
        var outcome: Any? = COROUTINE_SUSPENDED
        // COROUTINE_SUSPENDED is returned both when the block suspended and when the job still
        // waits for children.
        if (result !== COROUTINE_SUSPENDED) {
            val state = coroutine.makeCompletingOnce(result)
            if (state !== JobStates.COMPLETING_WAITING_CHILDREN) {
                // A failed completion rethrows its cause to the caller; otherwise the state is
                // unboxed to the plain value.
                if (state is CompletedExceptionally) {
                    throw state.cause
                }
                outcome = JobStates.unboxState(state)
            }
        }
        return outcome
    }

    @JvmStatic
    fun preferenceKey(name: String): PreferenceKey {
        return PreferenceKey(name)
    }

    @JvmStatic
    fun toExtractedText(value: TextFieldValue): ExtractedText {
        // Always reports the whole text. partialStartOffset -1 marks a full rather than partial
        // update. Selection is stored as min and max, so a backward selection still gives start <=
        // end.
        val extractedText = ExtractedText()
        val annotatedString = value.annotatedString.text
        extractedText.text = annotatedString
        extractedText.startOffset = 0
        extractedText.partialEndOffset = annotatedString.length
        extractedText.partialStartOffset = -1
        val textRange = value.selection
        extractedText.selectionStart = TextRanges.min(textRange)
        extractedText.selectionEnd = TextRanges.max(textRange)
        // FLAG_SINGLE_LINE is set only when the text has no line break.
        extractedText.flags = if (!value.annotatedString.text.contains('\n')) ExtractedText.FLAG_SINGLE_LINE else 0
        return extractedText
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun toList(jSONArray: JSONArray): ArrayList<Any?> {
        val arrayList = ArrayList<Any?>()
        var i = 0
        var obj: Any?
        while (i < jSONArray.length()) {
            // Nested arrays and objects are converted recursively. Unlike toMap, JSONObject.NULL
            // elements are kept as they are rather than turned into null.
            obj = jSONArray.get(i)
            if (obj is JSONArray) obj = toList(obj)
            else if (obj is JSONObject) obj = toMap(obj)
            arrayList.add(obj)
            i++
        }
        return arrayList
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun toMap(jSONObject: JSONObject): ArrayMap<String, Any?> {
        val map = ArrayMap<String, Any?>(0)
        val keys = jSONObject.keys()
        while (keys.hasNext()) {
            val next = keys.next()
            var obj: Any? = jSONObject.get(next)
            if (obj is JSONArray) {
                obj = toList(obj)
            } else {
                if (obj is JSONObject) obj = toMap(obj)
                else {
                    // JSONObject.NULL values become real nulls in the map.
                    if (obj == JSONObject.NULL) obj = null
                }
            }
            map.put(next, obj)
        }
        return map
    }

    @JvmStatic
    fun writeBundle(parcel: Parcel, i: Int, bundle: Bundle?, z: Boolean) {
        // A null value writes nothing unless z is set. With z, a header of size 0 records the
        // field as present but empty. The other nullable writers that take z follow the same rule.
        if (bundle == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeBundle(bundle)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeByteArray(parcel: Parcel, i: Int, bArr: ByteArray?, z: Boolean) {
        if (bArr == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeByteArray(bArr)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeDouble(parcel: Parcel, i: Int, d: Double?) {
        // Fixed-width values write an inline header with their byte size (8 for double and long, 4
        // for int). They are skipped entirely when null and have no z flag.
        if (d == null) return
        writeHeader(parcel, i, 8)
        parcel.writeDouble(d)
    }

    @JvmStatic
    fun writeBinder(parcel: Parcel, i: Int, iBinder: IBinder?) {
        if (iBinder == null) return
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeStrongBinder(iBinder)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeIntArray(parcel: Parcel, i: Int, iArr: IntArray?, z: Boolean) {
        if (iArr == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeIntArray(iArr)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeInteger(parcel: Parcel, i: Int, num: Int?) {
        if (num == null) return
        writeHeader(parcel, i, 4)
        parcel.writeInt(num)
    }

    @JvmStatic
    fun writeLong(parcel: Parcel, i: Int, l: Long?) {
        if (l == null) return
        writeHeader(parcel, i, 8)
        parcel.writeLong(l)
    }

    @JvmStatic
    fun writeParcelable(parcel: Parcel, i: Int, parcelable: Parcelable?, i2: Int, z: Boolean) {
        if (parcelable == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcelable.writeToParcel(parcel, i2)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeString(parcel: Parcel, i: Int, str: String?, z: Boolean) {
        if (str == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeString(str)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeStringArray(parcel: Parcel, i: Int, strArr: Array<String>?, z: Boolean) {
        if (strArr == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeStringArray(strArr)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun writeStringList(parcel: Parcel, i: Int, list: List<String>?) {
        if (list == null) return
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeStringList(list)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun createDefaultScale(): DensityScale = DensityScale(1.0f, 1.0f)

    @JvmStatic
    fun writeParcelableArray(parcel: Parcel, i: Int, parcelableArr: Array<Parcelable?>?, i2: Int) {
        if (parcelableArr == null) return
        val beginObjectHeader = beginObjectHeader(i, parcel)
        val length = parcelableArr.size
        // The element count comes first so a reader knows how many length-prefixed slots follow.
        parcel.writeInt(length)
        for (i3 in 0 until length) {
            val parcelable = parcelableArr[i3]
            if (parcelable == null) {
                parcel.writeInt(0)
            } else {
                // A non-null element is prefixed by its byte length. The int 1 is a placeholder:
                // the element is written, then the placeholder is overwritten with the bytes the
                // element took. A null element gets 0 instead.
                val dataPosition = parcel.dataPosition()
                parcel.writeInt(1)
                val dataPosition2 = parcel.dataPosition()
                parcelable.writeToParcel(parcel, i2)
                val dataPosition3 = parcel.dataPosition()
                parcel.setDataPosition(dataPosition)
                // Example: an element starting at 200 and ending at 232 replaces the 1 at 196 with
                // 32, and writing resumes at 232.
                parcel.writeInt(dataPosition3 - dataPosition2)
                parcel.setDataPosition(dataPosition3)
            }
        }
        finishObjectHeader(beginObjectHeader, parcel)
    }

    @JvmStatic
    fun createRect(l: Long, l2: Long): Rect {
        // Offset and size arrive packed in Longs; right and bottom add the size to the offset.
        // Example: x 10, width 5 gives right 15.
        return Rect(
            OffsetMath.x(l),
            OffsetMath.y(l),
            SizeMath.width(l2) + OffsetMath.x(l),
            SizeMath.height(l2) + OffsetMath.y(l),
        )
    }

    @JvmStatic
    fun writeParcelableList(parcel: Parcel, i: Int, list: List<Parcelable?>?, z: Boolean) {
        if (list == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        val size = list.size
        parcel.writeInt(size)
        for (i2 in 0 until size) {
            val parcelable = list[i2]
            if (parcelable == null) {
                parcel.writeInt(0)
            } else {
                val dataPosition = parcel.dataPosition()
                parcel.writeInt(1)
                val dataPosition2 = parcel.dataPosition()
                // Unlike writeParcelableArray, elements here are always written with flags 0.
                parcelable.writeToParcel(parcel, 0)
                val dataPosition3 = parcel.dataPosition()
                parcel.setDataPosition(dataPosition)
                parcel.writeInt(dataPosition3 - dataPosition2)
                parcel.setDataPosition(dataPosition3)
            }
        }
        finishObjectHeader(beginObjectHeader, parcel)
    }

    /**
     * Waits on the main pass until every change of an event is up, and returns that event.
     */
    @JvmStatic
    suspend fun awaitMainFrames(scope: AwaitPointerEventScope): PointerEvent {
        // An event with no changes counts as all up and is returned at once.
        var event = scope.awaitPointerEvent(PointerEventPass.Main)
        outer@ while (true) {
            val changes = event.changes
            val size = changes.size
            for (index in 0 until size) {
                if (!PointerChangeChecks.isUp(changes[index])) {
                    event = scope.awaitPointerEvent(PointerEventPass.Main)
                    continue@outer
                }
            }
            return event
        }
    }

    /**
     * Packs the field id into the low 16 bits and a fixed payload size into the high 16 bits, e.g.
     * id 3 with size 8 gives 0x00080003. The size goes here because no length slot follows.
     */
    @JvmStatic
    fun writeHeader(parcel: Parcel, i: Int, i2: Int) {
        parcel.writeInt(i or (i2 shl 16))
    }

    /**
     * Counts repeated clicks, starts a mouse selection with the matching adjustment and follows the drag.
     */
    @JvmStatic
    suspend fun processDragFrames(scope: AwaitPointerEventScope, observer: MouseSelectionObserver, clicks: ClickCounter, event: PointerEvent) {
        val viewConfiguration = clicks.viewConfiguration as ViewConfiguration
        val previous = clicks.previousChange as PointerInputChange?
        val change = event.changes[0]
        // A press within the double-tap timeout and within slop of the previous press extends the
        // click run; anything else starts a new run at 1. Mouse presses use touch slop scaled by
        // mouseSlopRatio.
        if (previous != null && change.uptimeMillis - previous.uptimeMillis < viewConfiguration.doubleTapTimeoutMillis()) {
            val slop = if (previous.type == 2) viewConfiguration.touchSlop() * DragGestures.mouseSlopRatio else viewConfiguration.touchSlop()
            if (OffsetMath.distance(OffsetMath.minus(previous.position, change.position)) < slop) {
                clicks.count++
            } else {
                clicks.count = 1
            }
        } else {
            clicks.count = 1
        }
        // The press is remembered even when no selection starts, so the next press is measured
        // against it.
        clicks.previousChange = change
        val downChange = event.changes[0]
        val count = clicks.count
        // One click maps to singleClick and two to doubleClick; three or more all use tripleClick.
        val adjustment = if (count != 1) {
            if (count != 2) SelectionModes.tripleClick else SelectionModes.doubleClick
        } else {
            SelectionModes.singleClick
        }
        val position = downChange.position
        val state = observer.manager as TextSelectionState
        var started = true
        val layoutState = state.layoutState
        // Selection starts only when the field is enabled, holds text and has a layout result.
        // Otherwise the press is counted but no drag is followed.
        if (state.isEnabled() && state.value().annotatedString.text.length != 0 && layoutState != null && layoutState.layoutResult() != null) {
            state.focusController?.requestFocus(FocusKinds.DEFAULT)
            state.dragStartPosition = position
            // previousOffset is reset to -1 before the first selection update.
            state.previousOffset = -1
            state.setActive(true)
            observer.updateSelection(state.value(), state.dragStartPosition, true, adjustment)
        } else {
            started = false
        }
        if (!started) {
            return
        }
        val dragged = DragGestures.drag(scope, downChange.id, SelectionDragCallback(5, observer, adjustment))
        // After a completed drag, release changes still unconsumed are consumed, so later handlers
        // see the release as consumed.
        if (dragged) {
            val changes = scope.inputNode.currentEvent.changes
            val size = changes.size
            for (index in 0 until size) {
                val current = changes[index]
                if (PointerChangeChecks.isUpUnconsumed(current)) {
                    current.consume()
                }
            }
        }
    }

    /**
     * Opens a variable-length field. The header int holds the field id in the low 16 bits with all
     * 16 high bits set, and a zero length slot follows. The id must stay below 65536 or it merges
     * into those bits. Returns the position just past the slot, which finishObjectHeader needs.
     */
    @JvmStatic
    fun beginObjectHeader(i: Int, parcel: Parcel): Int {
        parcel.writeInt(i or -65536)
        parcel.writeInt(0)
        return parcel.dataPosition()
    }

    /**
     * Long press then drag; the observer is cancelled when the drag fails or the coroutine is cancelled.
     */
    @JvmStatic
    suspend fun collectUntilCancelled(scope: AwaitPointerEventScope, observer: DragObserver, event: PointerEvent) {
        try {
            val down = event.changes.first()
            // A null result ends the gesture without any observer call.
            val longPress = DragGestures.awaitLongPressOrCancellation(scope, down.id) ?: return
            val position = longPress.position
            val viewConfiguration = scope.viewConfiguration()
            val slop = if (down.type == 2) viewConfiguration.touchSlop() * DragGestures.mouseSlopRatio else viewConfiguration.touchSlop()
            // A pointer that moved slop or more from the down position before the long press fired
            // starts nothing.
            if (!(OffsetMath.distance(OffsetMath.minus(down.position, position)) < slop)) {
                return
            }
            observer.onStart(position)
            val dragged = DragGestures.drag(scope, longPress.id, DragCallback(observer, 1))
            if (dragged) {
                val changes = scope.inputNode.currentEvent.changes
                val size = changes.size
                for (index in 0 until size) {
                    val current = changes[index]
                    if (PointerChangeChecks.isUpUnconsumed(current)) {
                        current.consume()
                    }
                }
                observer.onStop()
            } else {
                observer.onCancel()
            }
        } catch (e: CancellationException) {
            observer.onCancel()
            throw e
        }
    }

    /**
     * Back-patches the length slot four bytes before i with the payload size, then moves the write
     * position back to the end. Example: begin at 100 returns 108; a payload ending at 120 writes
     * 12 at 104, and writing resumes at 120.
     */
    @JvmStatic
    fun finishObjectHeader(i: Int, parcel: Parcel) {
        val dataPosition = parcel.dataPosition()
        parcel.setDataPosition(i - 4)
        parcel.writeInt(dataPosition - i)
        parcel.setDataPosition(dataPosition)
    }

    @JvmStatic
    fun loadPreferenceBundle(context: Context?, str: String?): Bundle {
        var jSONArray: JSONArray? = null
        if (!TextUtils.isEmpty(str)) {
            try {
                jSONArray = JSONArray(str)
            } catch (e: JSONException) {
                AdLog.error("JSON parsing error", e)
                jSONArray = null
            }
        }
        if (jSONArray == null) {
            return Bundle.EMPTY
        }
        val bundle = Bundle()
        var i = 0
        while (i < jSONArray.length()) {
            val opt = jSONArray.optJSONObject(i)
            val optString = opt.optString("bk")
            val optString2 = opt.optString("sk")
            // 1 = string, 2 = number, 3 = boolean, 0 = unsupported
            var i2 = when (opt.optInt("type", -1)) {
                0 -> 1
                1 -> 2
                2 -> 3
                else -> 0
            }
            // Entries missing either key, or with an unsupported type, are skipped.
            if (!TextUtils.isEmpty(optString) && !TextUtils.isEmpty(optString2) && i2 != 0) {
                val list = zzfvh.zzb(zzfui.zzc('/')).zze(optString2)
                val any: Any?
                if (list.size <= 2 && !list.isEmpty()) {
                    val preferences: SharedPreferences
                    val key: String
                    if (list.size == 1) {
                        // A null context throws here once an entry reaches a preference read.
                        preferences = PreferenceManager.getDefaultSharedPreferences(context!!)
                        key = list[0] as String
                    } else {
                        // Mode 0 is MODE_PRIVATE.
                        preferences = context!!.getSharedPreferences(list[0] as String, 0)
                        key = list[1] as String
                    }
                    any = preferences.all[key]
                } else {
                    any = null
                }
                if (any != null) {
                    // After the decrement, 0 asks for a string, 1 for a number and anything else
                    // for a boolean. A stored value of another type is dropped. Numbers accept
                    // Int, Long and Float, each kept as its own type.
                    i2--
                    if (i2 != 0) {
                        if (i2 != 1) {
                            if (any is Boolean) bundle.putBoolean(optString, any)
                        } else if (any is Int) {
                            bundle.putInt(optString, any)
                        } else if (any is Long) {
                            bundle.putLong(optString, any)
                        } else if (any is Float) {
                            bundle.putFloat(optString, any)
                        }
                    } else if (any is String) {
                        bundle.putString(optString, any)
                    }
                }
            }
            i++
        }
        return bundle
    }

    @JvmStatic
    fun setupButtons(p0: ZServoPolicy, button: Button, editText: EditText, view: View?) {
        // Each call gives the touch listener its own new list.
        val arrayList = ArrayList<Long>()
        button.setOnTouchListener(TapTempoTouchListener(arrayList, editText))
        button.setOnClickListener(NoopClickListener())
        view?.setOnClickListener(ActionCallback(p0, 16))
    }

    /**
     * Waits on the final pass until no change of the current event is pressed.
     */
    @JvmStatic
    suspend fun awaitUpdates(scope: AwaitPointerEventScope) {
        // Starts from the event already in hand, so it returns without waiting when nothing is
        // pressed.
        var changes = scope.inputNode.currentEvent.changes
        outer@ while (true) {
            val size = changes.size
            for (index in 0 until size) {
                if (changes[index].pressed) {
                    changes = scope.awaitPointerEvent(PointerEventPass.Final).changes
                    continue@outer
                }
            }
            return
        }
    }

    @JvmStatic
    fun clearStorage(context: Context?) {
        // Each flag value is cast to Boolean, so a non-Boolean value throws. Deleting the database
        // also needs a non-null context.
        val flags = AdFlags.instance
        if (flags.reader.zza(zzbbw.zzfB) as Boolean && context != null) {
            context.deleteDatabase("OfflineUpload.db")
        }
        try {
            val zzfsb1 = zzfsb.zzj(context)
            val zzfsc1 = zzfsc.zzi(context)
            zzfsb1.zzk()
            zzfsb1.zzl()
            zzfsc1.zzj()
            if (flags.reader.zza(zzbbw.zzcJ) as Boolean) {
                zzfsc1.zzk()
            }
            if (flags.reader.zza(zzbbw.zzcK) as Boolean) {
                zzfsc1.zzl()
            }
        } catch (e: IOException) {
            // An IOException from the storage calls is reported rather than thrown; other
            // exceptions propagate.
            AdServices.instance.errorReporter.zzw(e, "clearStorageOnIdlessMode")
        }
    }

    @JvmStatic
    suspend fun withContextSuspend(scope: PointerInputScope, block: Function2<Any?, Any?, Any?>) {
        // The caller's coroutine context is captured here and handed to the gesture block.
        val context = coroutineContext
        scope.awaitPointerEventScope(GestureBlock(context, block, null))
    }

    @JvmStatic
    fun checkIndex(i: Int, i2: Int) {
        // Valid indexes are 0 until size: size 3 accepts 0..2 and rejects 3.
        if (i >= 0 && i < i2) {
            return
        }
        throw IndexOutOfBoundsException(Messages.format(i, i2, "index: ", ", size: "))
    }

    @JvmStatic
    fun checkPosition(i: Int, i2: Int) {
        // A position may equal size, one past the last element: size 3 accepts 0..3.
        if (i >= 0 && i <= i2) {
            return
        }
        throw IndexOutOfBoundsException(Messages.format(i, i2, "index: ", ", size: "))
    }

    @JvmStatic
    fun checkRange(i: Int, i2: Int, i3: Int) {
        // Bounds are checked before order. from < 0 or to > size throws IndexOutOfBoundsException
        // even when from > to; only an in-bounds range with from > to throws
        // IllegalArgumentException. Example, size 5: (3, 2) gives IllegalArgumentException, (3, 6)
        // IndexOutOfBoundsException.
        if (i >= 0 && i2 <= i3) {
            if (i <= i2) {
                return
            }
            throw IllegalArgumentException(Messages.format(i, i2, "fromIndex: ", " > toIndex: "))
        }
        throw IndexOutOfBoundsException(StringBuilders.of("fromIndex: ", i, ", toIndex: ", i2, ", size: ").append(i3).toString())
    }

    /**
     * 0 when granted, -1 when the permission is denied, -2 when its app op is denied.
     */
    @JvmStatic
    fun checkOpPermission(context: Context?, str: String): Int {
        val myPid = Process.myPid()
        val myUid = Process.myUid()
        var packageName: String? = context!!.packageName
        // checkPermission returns -1 when denied, so any other result counts as granted and moves
        // on to the app-op check.
        if (context.checkPermission(str, myPid, myUid) != -1) {
            val operationNameForPermission = AppOpsManager.permissionToOp(str)
            // A permission with no app op is granted on the permission alone.
            if (operationNameForPermission != null) {
                // Without a package name, the first package registered for this uid is used. A uid
                // with no packages counts as denied.
                if (packageName == null) {
                    val packagesForUid = context.packageManager.getPackagesForUid(myUid)
                    if (packagesForUid == null || packagesForUid.size <= 0) {
                        return -1
                    }
                    packageName = packagesForUid[0]
                }
                val myUid2 = Process.myUid()
                val packageName2 = context.packageName
                var mode: Int
                // For its own uid and package, the op must be allowed both for the calling uid and
                // for this app's op package. Any other pair goes through noteProxyOpNoThrow. A
                // missing AppOpsManager counts as mode 1, which maps to -2.
                if (myUid2 == myUid && Objects.equals(packageName2, packageName)) {
                    val appOpsManager = context.getSystemService(AppOpsManager::class.java)
                    val callingUid = Binder.getCallingUid()
                    mode = appOpsManager?.checkOpNoThrow(operationNameForPermission, callingUid, packageName) ?: 1
                    if (mode == 0) {
                        val opPackageName = context.opPackageName
                        mode = appOpsManager?.checkOpNoThrow(operationNameForPermission, myUid, opPackageName) ?: 1
                    }
                } else {
                    mode = context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(operationNameForPermission, packageName)
                }
                // Only mode 0 (MODE_ALLOWED) passes; every other mode returns -2.
                if (mode != 0) {
                    return -2
                }
            }
            return 0
        }
        return -1
    }

    @JvmStatic
    fun clampIndex(index: Int, max: Int): Int {
        // The lower bound is checked first, so with a negative max a negative index still gives 0:
        // clampIndex(-5, -1) is 0.
        return when {
            index < 0 -> 0
            index > max -> max
            else -> index
        }
    }

    @JvmStatic
    fun computeStartOffset(state: ScrollState, helper: OrientationHelper, startView: View?, endView: View?, layoutState: LayoutState, z: Boolean): Int {
        // An empty layout, no items or a missing view gives 0.
        if (layoutState.childCount() != 0 && state.itemCount() != 0 && startView != null && endView != null) {
            if (!z) {
                startView.layoutParams as RecyclerLayoutParams
                throw NullPointerException()
            }
            // The extent between the two views' decorated edges is capped at the helper's total
            // space. Example: edges 40 and 900 with total space 600 give 600.
            val extent = helper.decoratedEnd(endView) - helper.decoratedStart(startView)
            return min(helper.totalSpace(), extent)
        }
        return 0
    }

    @JvmStatic
    fun computeEndOffset(state: ScrollState, helper: OrientationHelper, startView: View?, endView: View?, layoutState: LayoutState, z: Boolean): Int {
        if (layoutState.childCount() != 0 && state.itemCount() != 0 && startView != null && endView != null) {
            if (z) {
                helper.decoratedEnd(endView)
                helper.decoratedStart(startView)
                startView.layoutParams as RecyclerLayoutParams
                throw NullPointerException()
            }
            // Without z the item count is returned as is.
            return state.itemCount()
        }
        return 0
    }

    /**
     * Runs a row pass and then a column pass over a width x height mask, each rows in parallel.
     */
    @JvmStatic
    fun filterMask(mask: BooleanArray, width: Int, height: Int, radius: Int): BooleanArray {
        // width * height is the element count of both outputs, and mask must hold at least that
        // many values.
        val size = width * height
        val rowPass = BooleanArray(size)
        val result = BooleanArray(size)
        IntStream.range(0, height).parallel().forEach(RowFilter(width, mask, radius, rowPass, 3))
        // forEach is a terminal operation and returns only after every row has run, so the column
        // pass always reads a complete row pass.
        IntStream.range(0, height).parallel().forEach(ColumnFilter(radius, height, width, rowPass, result, 2))
        return result
    }

    /**
     * The glyph is marked positioned with y left at its default; callers such as
     * drumTechniqueGlyphs set y afterwards.
     */
    @JvmStatic
    fun textGlyph(glyph: Char, text: String?, x: Float): Glyph {
        val result = Glyph()
        result.x = x
        result.glyph = glyph
        result.text = text
        result.positioned = true
        return result
    }

    @JvmStatic
    fun findSavedStateOwner(view: View): SavedStateOwner? {
        // The nearest view with the tag wins, starting with the view itself. The walk stops at the
        // first parent that is not a View, and null means no owner was set on the chain.
        return generateSequence(view) { it.parent as? View }
            .mapNotNull { it.getTag(R.id.view_tree_saved_state_registry_owner) as? SavedStateOwner }
            .firstOrNull()
    }

    @JvmStatic
    fun getEdgeEffectDistance(edgeEffect: EdgeEffect): Float {
        // Before API 31 no distance can be read, so 0 is reported.
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.getDistance(edgeEffect)
        }
        return 0.0f
    }

    @JvmStatic
    fun getDrawable(context: Context, i: Int): Drawable? {
        return DrawableManager.get().getDrawable(context, i)
    }

    /**
     * Text marks of a drum chord: techniques, hit zones and stickings, stacked above and below the staff.
     */
    @JvmStatic
    fun drumTechniqueGlyphs(chord: Chord, x: Float, hasStem: Boolean, stemUp: Boolean, shifted: Boolean, placement: Int, step: Float): ArrayList<Glyph> {
        val result = ArrayList<Glyph>()
        val rest = chord.isRest()
        val notes = chord.notes
        if (!rest) {
            val size = notes.size
            var upperMark = false
            var upperMarkAlt = false
            var lowerMark = false
            var index = 0
            // Each flag turns true once any note sits at its position (11, 22 or 23) and then
            // stays true.
            while (index < size) {
                val note = notes[index]
                index++
                if (!upperMark && note.position.toInt() != 11) {
                    upperMark = false
                } else {
                    upperMark = true
                }
                if (!upperMarkAlt && note.position.toInt() != 22) {
                    upperMarkAlt = false
                } else {
                    upperMarkAlt = true
                }
                if (!lowerMark && note.position.toInt() != 23) {
                    lowerMark = false
                    continue
                }
                lowerMark = true
            }
            val techniques = ArrayList<Glyph>()
            val technique = chord.technique
            val pizzicato = PlayingTechnique.LEFT_HAND_PIZZICATO
            if (technique == pizzicato || technique == PlayingTechnique.OPEN_NOTE) {
                techniques.add(textGlyph(if (technique == pizzicato) '\u0a05' else '\u0a07', null, x))
            }
            // Position 22 alone gives the same mark flagged optional; position 11 makes it
            // required.
            if (upperMark || upperMarkAlt) {
                val glyph = textGlyph('\u0a07', null, x)
                glyph.optional = !upperMark
                techniques.add(glyph)
            }
            val size1 = notes.size
            var zoned: Note? = null
            var i5 = 0
            while (i5 < size1) {
                val candidate = notes[i5]
                i5++
                if (candidate.hitZone != 0) {
                    zoned = candidate
                    break
                }
            }
            var zoneText: String? = null
            if (zoned != null) {
                var repeated = false
                val measure = chord.measure
                if (measure != null) {
                    // The chord's voice is the upper list if the chord is in it, else the lower
                    // list. A chord in neither list, or first in its voice, is never treated as
                    // repeated.
                    val upper = measure.upperChords
                    var i6 = 0
                    while (true) {
                        if (upper == null || i6 >= upper.size) {
                            i6 = -1
                            break
                        }
                        if (upper[i6] === chord) {
                            break
                        }
                        i6++
                    }
                    val voiceChords = if (i6 >= 0) measure.upperChords else measure.lowerChords
                    var i7 = 0
                    while (true) {
                        if (voiceChords == null || i7 >= voiceChords.size) {
                            i7 = -1
                            break
                        }
                        if (voiceChords[i7] === chord) {
                            break
                        }
                        i7++
                    }
                    // the zone text is only shown when the previous chord of the voice does not repeat it
                    if (i7 > 0) {
                        val previousNotes = voiceChords!![i7 - 1].notes
                        for (previous in previousNotes) {
                            if (previous.position == zoned.position && previous.hitZone == zoned.hitZone) {
                                repeated = true
                                break
                            }
                        }
                    }
                }
                if (!repeated) {
                    val zone = zoned.hitZone
                    // Any non-zero zone other than 1 and 2 gives "edge".
                    if (zone == 1) {
                        zoneText = "bell"
                    } else if (zone == 2) {
                        zoneText = "center"
                    } else {
                        zoneText = "edge"
                    }
                }
            }
            if (zoneText != null) {
                techniques.add(textGlyph('\u0a07', zoneText, x))
            }
            val stickings = ArrayList<Glyph>()
            val hands = intArrayOf(1, 2)
            // Sticking bit 1 gives "R" and bit 2 gives "L"; with both bits set, both labels are
            // added in that order.
            for (i6 in 0 until 2) {
                val hand = hands[i6]
                if ((chord.sticking and hand) != 0) {
                    val glyph = textGlyph('\u0a07', if (hand == 1) "R" else "L", x)
                    glyph.sticking = true
                    stickings.add(glyph)
                }
            }
            val upperGlyphs = ArrayList<Glyph>()
            val lowerGlyphs = ArrayList<Glyph>()
            if (lowerMark) {
                lowerGlyphs.add(textGlyph('\u0a07', null, x))
            }
            (if (placement == 2) lowerGlyphs else upperGlyphs).addAll(techniques)
            // Placement 1 adds stickings to the upper stack in reverse, so "L" is placed first.
            // Otherwise they join the lower stack as "R" then "L".
            if (placement == 1) {
                for (i6 in stickings.size - 1 downTo 0) {
                    upperGlyphs.add(stickings[i6])
                }
            } else {
                lowerGlyphs.addAll(stickings)
            }
            val top = DrumMap.topLine(chord)
            var line = top + 8
            if (hasStem && stemUp) {
                line = top + 14
            }
            if (shifted) {
                line += 3
            }
            for (glyph in upperGlyphs) {
                glyph.y = max(0, line - 17) * step
                result.add(glyph)
                line += 3
            }
            var lowLine = DrumMap.bottomLine(chord) + 8 - (if (hasStem && !stemUp) 6 else 0) - 5
            for (glyph in lowerGlyphs) {
                if (glyph.sticking) {
                    lowLine = min(lowLine, 4)
                }
                glyph.y = (lowLine - 19) * step
                result.add(glyph)
                lowLine -= 3
            }
            return result
        }
        return result
    }

    /**
     * Vertical offset of a staff position, shifted for treble and alto clefs.
     */
    @JvmStatic
    fun lineOffset(line: Int, clef: Clef, step: Float): Float {
        var position = line
        if (clef == Clef.G) {
            position += 2
        } else if (clef == Clef.C) {
            position++
        }
        return position * step
    }

    @JvmStatic
    fun flagGlyph(style: Int, duration: NoteType, stemUp: Boolean): Char {
        if (style == 2) {
            if (stemUp) {
                return '\u057e'
            }
            return '\u057f'
        }
        if (style == 3) {
            if (stemUp) {
                return '\u057c'
            }
            return '\u057d'
        }
        val ordinal = duration.ordinal
        if (ordinal != 3) {
            if (ordinal != 4) {
                if (ordinal != 5) {
                    if (ordinal != 6) {
                        return '\u0000'
                    }
                    if (stemUp) {
                        return '\u01b0'
                    }
                    return '\u01d0'
                }
                if (stemUp) {
                    return '\u0170'
                }
                return '\u0190'
            }
            if (stemUp) {
                return '\u0130'
            }
            return '\u0150'
        }
        if (stemUp) {
            return '\u00f0'
        }
        return '\u0110'
    }

    /**
     * Ledger lines for every odd position below 10 or above 20.
     */
    @JvmStatic
    fun ledgerLines(line: Int, clef: Clef, duration: NoteType, x: Float, step: Float): ArrayList<Glyph> {
        val result = ArrayList<Glyph>()
        var position = line
        if (clef == Clef.G) {
            position += 2
        } else if (clef == Clef.C) {
            position++
        }
        val whole = NoteType.WHOLE
        // After the clef shift, a ledger goes on each odd position from the note up to 9, or from
        // 21 up to the note. Positions 10 to 20 get none. Example: position 6 gives 7 and 9;
        // position 24 gives 21 and 23.
        if (position < 10) {
            while (position < 10) {
                if (position % 2 == 1) {
                    val code = if (duration == whole) 1398 else 1399
                    val glyph = Glyph(code.toChar(), x)
                    glyph.positioned = true
                    glyph.y = position * step
                    result.add(glyph)
                }
                position++
            }
        } else if (position > 20) {
            for (i3 in 21..position) {
                if (i3 % 2 == 1) {
                    val code = if (duration == whole) 1398 else 1399
                    val glyph = Glyph(code.toChar(), x)
                    glyph.positioned = true
                    glyph.y = i3 * step
                    result.add(glyph)
                }
            }
        }
        return result
    }

    /**
     * Lays out one chord: heads, ledger lines, stem and flag when unbeamed, articulations,
     * technique, ornament, accidentals with labels, note and stem marks, and grace notes. A chord
     * with no notes gives an empty ChordLayout.
     */
    @JvmStatic
    fun layoutChord(chord: Chord, otherChord: Chord?, clef: Clef, x: Float, beam: Beam?, stemGroup: StemGroup?, forcedDirection: Boolean, forcedUp: Boolean,
                    wideHeadWidth: Float, headWidth: Float, step: Float, compact: Boolean): ChordLayout {
        var forced = forcedDirection
        val notes = chord.notes
        val articulations = chord.articulations
        val duration = chord.duration
        val glyphs = ArrayList<Glyph?>()
        val fingerings = ArrayList<FingeringLabel>()
        val stringLabels = ArrayList<StringLabel>()
        val labels = ArrayList<NoteLabel>()
        if (notes != null && notes.size != 0) {
            val neutral = Clef.NEUTRAL
            // a rest matching the other voice's rest is drawn only once
            if (forced && clef == neutral && chord.isRest() && otherChord != null && otherChord.isRest() && chord.duration == otherChord.duration
                && chord.noteMark == otherChord.noteMark && chord.stemMark == otherChord.stemMark) {
                // A matching rest forced down is dropped with no glyphs; forced up, it is laid out
                // as if its direction were free.
                if (!forcedUp) {
                    val layout = ChordLayout()
                    layout.chord = chord
                    layout.glyphs = glyphs
                    layout.x = x
                    return layout
                }
                forced = false
            }
            val sorted = ArrayList<Note>()
            sorted.addAll(notes)
            Collections.sort(sorted, NoteOrderComparator(clef))
            // sorted[0] and the last element bound the stem; their order comes from
            // NoteOrderComparator for this clef.
            val lowestPosition = sorted[0].position
            val highestPosition = (ListAccess.fromEnd(sorted, 1) as Note).position
            val rest = chord.isRest()
            val whole = NoteType.WHOLE
            // Rests and whole notes never have a stem; on a drum staff DrumMap can also hide it.
            val hasStem = !rest && duration != whole && (clef != neutral || !DrumMap.hidesStem(chord))
            val stemUp: Boolean
            // Direction precedence: a forced direction, then the beam, then the drum map, then the
            // chord itself.
            if (forced) {
                stemUp = forcedUp
            } else if (beam != null) {
                stemUp = beam.stemUp
            } else if (clef == neutral) {
                stemUp = DrumMap.stemUp(chord)
            } else {
                stemUp = chord.isStemUp(clef)
            }
            val shiftLeft: Boolean
            // A second-voice chord whose highest line is above the other chord's lowest line moves
            // half a head left. Only when this does not apply can it move right.
            if (chord.voice.toInt() == 2 && !chord.isRest() && otherChord != null && !otherChord.isRest()) {
                val otherLowest = otherChord.lowestLine()
                shiftLeft = chord.highestLine() > otherLowest
            } else {
                shiftLeft = false
            }
            // a second-voice chord whose notes touch the other voice's notes moves right
            var shiftRight = false
            if (!shiftLeft && !chord.isRest() && (otherChord == null || !otherChord.isRest()) && (chord.voice.toInt() == 2 && otherChord != null)) {
                val otherNotes = otherChord.notes
                if (otherNotes.size > 0 && (chord.duration != otherChord.duration || chord.noteMark != otherChord.noteMark || chord.stemMark != otherChord.stemMark)) {
                    outer@ for (note in notes) {
                        for (other in otherNotes) {
                            if (clef == neutral) {
                                val line = DrumMap.staffLine(note.position)
                                val otherLine = DrumMap.staffLine(other.position)
                                if (line != otherLine && (line != otherLine + 1 && line != otherLine - 1)) {
                                    continue
                                }
                            } else {
                                val position = note.position.toInt()
                                val otherPosition = other.position.toInt()
                                if (position != otherPosition && (position != otherPosition + 1 && position != otherPosition - 1)) {
                                    continue
                                }
                            }
                            shiftRight = true
                            break@outer
                        }
                    }
                }
            }
            val noteX: Float
            if (shiftLeft) {
                noteX = x - headWidth / 2.0f
            } else if (shiftRight) {
                noteX = x + headWidth
            } else {
                noteX = x
            }
            val clusterLower = ArrayList<Int>()
            val clusterUpper = ArrayList<Int>()
            val isRest = chord.isRest()
            val alto = Clef.C
            val half = NoteType.HALF
            val treble = Clef.G
            val layoutClef: Clef
            var maxX: Float
            var minX: Float
            if (isRest) {
                val head = notes[0].headGlyph(clef, chord.duration, forced, forcedUp, false)
                layoutClef = clef
                val glyph = Glyph(head, noteX)
                glyphs.add(glyph)
                if (chord.voice.toInt() == 2 && otherChord != null && !otherChord.isRest()) {
                    if (clef == neutral) {
                        val bottom = DrumMap.bottomLine(otherChord)
                        if (bottom < 4) {
                            glyph.y = (bottom - 4) * step
                            glyph.positioned = true
                        }
                    } else {
                        val line = otherChord.lowestLine() + (if (clef == treble) 2 else if (clef == alto) 1 else 0)
                        if (line < 14) {
                            glyph.y = (line - 14) * step
                            glyph.positioned = true
                        }
                    }
                }
                minX = x
                maxX = minX
            } else {
                val normal = NoteHead.NORMAL
                if (hasStem && !stemUp) {
                    // With the stem down, heads are walked from the last sorted note back to the
                    // first, and the lower note of a second moves left. shifted makes a run of
                    // seconds alternate instead of moving every note.
                    var index = sorted.size - 1
                    minX = x
                    maxX = minX
                    var shifted = false
                    var currentLine = -1
                    while (index >= 0) {
                        val note = sorted[index]
                        val head = note.headGlyph(clef, chord.duration, forced, forcedUp, false)
                        val line = if (clef == neutral) DrumMap.staffLine(note.position) else note.position.toInt()
                        val prior = currentLine
                        currentLine = line
                        val headX: Float
                        // the lower note of a second is moved to the left of the stem
                        if (prior != -1 && prior - currentLine <= 1 && !shifted) {
                            headX = noteX - headWidth
                            // Each displaced pair is recorded so accidentals on those notes move
                            // one more head width left.
                            clusterLower.add(currentLine)
                            clusterUpper.add(prior)
                            shifted = true
                        } else {
                            headX = noteX
                            shifted = false
                        }
                        val glyph = Glyph(head, headX)
                        glyph.note = note
                        glyphs.add(glyph)
                        if (clef != neutral) {
                            glyph.y = lineOffset(note.position.toInt(), clef, step)
                            glyph.positioned = true
                            var noteHead = chord.noteHead
                            if (noteHead != normal) {
                                // A chord head other than normal overrides each note's head, and
                                // null falls back to normal. Whole and half durations are then
                                // drawn hollow.
                                if (noteHead == null) {
                                    noteHead = normal
                                }
                                glyph.noteHead = noteHead
                                val chordDuration = chord.duration
                                glyph.hollow = chordDuration == whole || chordDuration == half
                            }
                            // Ledger lines use the chord x, not the displaced headX.
                            val ledgers = ledgerLines(note.position.toInt(), clef, duration, x, step)
                            if (ledgers.size > 0) {
                                glyphs.addAll(ledgers)
                            }
                        } else if (DrumMap.headFor(note, duration) != null) {
                            // Drum notes use treble offsets at staff line + 8. A note with no
                            // DrumMap head gets no y and no ledger lines. Position 32 is never
                            // hollow.
                            val drumLine = currentLine + 8
                            val drumHead = DrumMap.headFor(note, duration)
                            glyph.noteHead = drumHead ?: normal
                            glyph.hollow = (duration == whole || duration == half) && note.position.toInt() != 32
                            var flags = DrumMap.headFlags(note)
                            // With the stem up, head flag bit 0x10 is swapped for 0x20.
                            if ((flags and 0x10) != 0 && hasStem && stemUp) {
                                flags = flags and 0x10.inv() or 0x20
                            }
                            glyph.headFlags = flags
                            glyph.y = lineOffset(drumLine, treble, step)
                            glyph.positioned = true
                            val ledgers = ledgerLines(drumLine, treble, duration, x, step)
                            if (ledgers.size > 0) {
                                glyphs.addAll(ledgers)
                            }
                        }
                        minX = min(minX, headX)
                        maxX = max(maxX, headX)
                        index--
                    }
                    layoutClef = clef
                } else {
                    minX = x
                    maxX = minX
                    var index = 0
                    var previousLine = -1
                    var shifted = false
                    while (index < sorted.size) {
                        val note = sorted[index]
                        val head = note.headGlyph(clef, chord.duration, forced, forcedUp, false)
                        val line: Int
                        if (clef == neutral) {
                            line = DrumMap.staffLine(note.position)
                        } else {
                            line = note.position.toInt()
                        }
                        val headX: Float
                        // the upper note of a second is moved to the right
                        if (previousLine != -1 && line - previousLine <= 1 && !shifted) {
                            // Stemless chords displace by the wider head width.
                            headX = noteX + (if (hasStem) headWidth else wideHeadWidth)
                            shifted = true
                        } else {
                            headX = noteX
                            shifted = false
                        }
                        val glyph = Glyph(head, headX)
                        glyph.note = note
                        glyphs.add(glyph)
                        if (clef != neutral) {
                            glyph.y = lineOffset(note.position.toInt(), clef, step)
                            glyph.positioned = true
                            var noteHead = chord.noteHead
                            if (noteHead != normal) {
                                if (noteHead == null) {
                                    noteHead = normal
                                }
                                glyph.noteHead = noteHead
                                val chordDuration = chord.duration
                                glyph.hollow = chordDuration == whole || chordDuration == half
                            }
                            val ledgers = ledgerLines(note.position.toInt(), clef, duration, x, step)
                            if (ledgers.size > 0) {
                                glyphs.addAll(ledgers)
                            }
                        } else if (DrumMap.headFor(note, duration) != null) {
                            val drumLine = line + 8
                            val drumHead = DrumMap.headFor(note, duration)
                            glyph.noteHead = drumHead ?: normal
                            glyph.hollow = (duration == whole || duration == half) && note.position.toInt() != 32
                            var flags = DrumMap.headFlags(note)
                            if ((flags and 0x10) != 0 && hasStem && stemUp) {
                                flags = flags and 0x10.inv() or 0x20
                            }
                            glyph.headFlags = flags
                            glyph.y = lineOffset(drumLine, treble, step)
                            glyph.positioned = true
                            val ledgers = ledgerLines(drumLine, treble, duration, x, step)
                            if (ledgers.size > 0) {
                                glyphs.addAll(ledgers)
                            }
                        }
                        minX = min(minX, headX)
                        maxX = max(maxX, headX)
                        index++
                        previousLine = line
                    }
                    layoutClef = clef
                }
            }
            // A beamed chord leaves its stem and flag to the beam.
            if (beam == null && hasStem) {
                val flagged = chord.hasFlag()
                if (clef == neutral) {
                    val first = sorted[0]
                    val last = ListAccess.fromEnd(sorted, 1) as Note
                    var line = DrumMap.staffLine(first.position)
                    val lastLine = DrumMap.staffLine(last.position)
                    val stem = DrumMap.stemGlyph(first, duration, stemUp)
                    val startLine = line
                    if (line < lastLine) {
                        while (line < lastLine) {
                            glyphs.add(Glyph((stem.code + line - startLine).toChar(), noteX))
                            line += 5
                        }
                    }
                    glyphs.add(Glyph((stem.code + lastLine - startLine).toChar(), noteX))
                    if (flagged) {
                        val flag = DrumMap.flagGlyph(if (stemUp) last.position.toInt() else first.position.toInt(), duration, stemUp)
                        glyphs.add(Glyph(flag, noteX))
                    }
                } else {
                    val stemCode: Int
                    if (stemUp) {
                        stemCode = 624
                    } else {
                        stemCode = 656
                    }
                    // Pitched stems repeat the segment every 5 positions from the lowest up to
                    // below the highest, then close at the highest.
                    if (lowestPosition < highestPosition) {
                        var position = lowestPosition.toInt()
                        while (position < highestPosition) {
                            val glyph = Glyph(stemCode.toChar(), noteX)
                            glyph.y = lineOffset(position, clef, step)
                            glyph.positioned = true
                            glyphs.add(glyph)
                            position += 5
                        }
                    }
                    val stemEnd = Glyph(stemCode.toChar(), noteX)
                    stemEnd.y = lineOffset(highestPosition.toInt(), clef, step)
                    stemEnd.positioned = true
                    glyphs.add(stemEnd)
                    if (flagged) {
                        // The flag is placed from the highest note with the stem up and from the
                        // lowest with the stem down.
                        val flagPosition = if (stemUp) highestPosition else lowestPosition
                        val flag = flagGlyph(1, duration, stemUp)
                        val flagMark = Glyph(flag, noteX)
                        flagMark.y = lineOffset(flagPosition.toInt(), clef, step)
                        flagMark.positioned = true
                        glyphs.add(flagMark)
                    }
                }
            }
            val size = articulations.size
            var articulationIndex = 0
            val bass = Clef.F
            while (articulationIndex < size) {
                // Every articulation adds exactly one entry to glyphs, in articulation order; an
                // unknown ordinal adds null.
                val articulation = articulations[articulationIndex]
                articulationIndex++
                val mark = Glyph()
                val markClef: Clef
                var line: Int
                val oppositeLine: Int
                if (clef == neutral) {
                    line = if (chord.isRest()) 0 else DrumMap.topLine(chord) + 8
                    oppositeLine = if (chord.isRest()) 0 else DrumMap.bottomLine(chord) + 8
                    markClef = treble
                } else {
                    line = chord.highestLine()
                    oppositeLine = chord.lowestLine()
                    markClef = layoutClef
                }
                var code = 0
                var known = true
                // Ordinals 1 to 5 pick a symbol per direction. When the stem goes up unforced, or
                // is forced down, the mark is placed from oppositeLine.
                when (articulation.ordinal) {
                    1 -> if (forced) {
                        if (forcedUp) {
                            code = 1057
                        } else {
                            code = 1040
                            line = oppositeLine
                        }
                    } else if (stemUp) {
                        code = 1046
                        line = oppositeLine
                    } else {
                        code = 1052
                    }
                    2 -> if (forced) {
                        if (forcedUp) {
                            code = 1096
                        } else {
                            code = 1131
                            line = oppositeLine
                        }
                    } else if (stemUp) {
                        code = 1135
                        line = oppositeLine
                    } else {
                        code = 1092
                    }
                    3 -> if (forced) {
                        if (forcedUp) {
                            code = 1187
                        } else {
                            code = 1170
                            line = oppositeLine
                        }
                    } else if (stemUp) {
                        code = 1176
                        line = oppositeLine
                    } else {
                        code = 1182
                    }
                    4 -> if (forced) {
                        if (forcedUp) {
                            code = 1226
                        } else {
                            code = 1261
                            line = oppositeLine
                        }
                    } else if (stemUp) {
                        code = 1265
                        line = oppositeLine
                    } else {
                        code = 1222
                    }
                    5 -> if (forced) {
                        if (forcedUp) {
                            code = 1317
                        } else {
                            code = 1300
                            line = oppositeLine
                        }
                    } else if (stemUp) {
                        code = 1306
                        line = oppositeLine
                    } else {
                        code = 1312
                    }
                    6 -> {
                        // this mark carries its own height in the glyph code
                        code = 1352
                        if (forced) {
                            if (chord.isRest()) {
                                code = if (forcedUp) 1355 else 1391
                            } else if (forcedUp) {
                                var limit = if (markClef == bass) 2 else if (markClef == alto) 1 else 0
                                limit += 11
                                if (line > limit) {
                                    code = 1352 + line - limit
                                }
                                code = code.toChar().code
                            } else {
                                var limit = if (markClef == bass) 2 else if (markClef == alto) 1 else 0
                                val base: Char
                                // The code follows the lowest line up to limit + 14 and then stays
                                // at 1394 + limit. A clef step is added: 0 for bass, 1 for alto, 2
                                // otherwise. Example: treble, lowest 10: 1390 + 2 = 1392.
                                if (oppositeLine <= limit + 14) {
                                    base = (1380 + oppositeLine).toChar()
                                } else {
                                    limit += 1394
                                    base = limit.toChar()
                                }
                                code = (base.code + (if (markClef == bass) 0 else if (markClef == alto) 1 else 2)).toChar().code
                            }
                        } else if (!chord.isRest()) {
                            if (stemUp) {
                                var limit = if (markClef == bass) 2 else if (markClef == alto) 1 else 0
                                limit += 11
                                if (line > limit) {
                                    code = 1352 + line - limit
                                }
                                code = code.toChar().code
                            } else {
                                var limit = if (markClef == bass) 2 else if (markClef == alto) 1 else 0
                                if (oppositeLine <= limit + 14) {
                                    limit = 1380 + oppositeLine
                                } else {
                                    limit += 1394
                                }
                                code = (limit.toChar().code + (if (markClef == bass) 0 else if (markClef == alto) 1 else 2)).toChar().code
                            }
                        }
                        // -1 skips the y placement below.
                        line = -1
                    }
                    else -> known = false
                }
                if (known) {
                    mark.glyph = code.toChar()
                    mark.x = noteX
                    if (line != -1) {
                        mark.y = (line + (if (markClef == treble) 2 else if (markClef == alto) 1 else 0)) * step
                        mark.positioned = true
                    }
                    glyphs.add(mark)
                } else {
                    glyphs.add(null)
                }
            }
            val techniqueGlyph: Glyph?
            if (!chord.isRest()) {
                val technique = chord.technique
                if (technique != PlayingTechnique.TECHNIQUE_NONE) {
                    // Drum pizzicato and open notes get their marks from drumTechniqueGlyphs
                    // instead.
                    if (clef == neutral && (technique == PlayingTechnique.LEFT_HAND_PIZZICATO || technique == PlayingTechnique.OPEN_NOTE)) {
                        techniqueGlyph = null
                    } else {
                        techniqueGlyph = Glyph()
                        techniqueGlyph.x = minX
                        // Ordinals 8 to 12 draw text over code 2567. Ordinals 1 to 7 have their
                        // own codes, and 13 uses 2567 without text. Any other ordinal leaves code
                        // 0.
                        val text: String? = when (technique.ordinal) {
                            8 -> "S"
                            9, 11 -> "P"
                            10 -> "H"
                            12 -> "flz."
                            else -> null
                        }
                        var code: Int
                        if (text != null) {
                            techniqueGlyph.text = text
                            code = 2567
                        } else {
                            code = 0
                        }
                        val ordinal = chord.technique.ordinal
                        if (ordinal != 13) {
                            when (ordinal) {
                                1 -> code = 2565
                                2 -> code = 2566
                                3 -> code = 2567
                                4 -> code = 2568
                                5 -> code = 2569
                                6 -> code = 2570
                                7 -> code = 2571
                                else -> {}
                            }
                        } else {
                            code = 2567
                        }
                        techniqueGlyph.glyph = code.toChar()
                        var top = chord.highestLine()
                        // The height counts the stem when it goes up. Only the part above a clef
                        // threshold (treble 17, bass 19, alto 18) positions the glyph; other clefs
                        // leave it unpositioned. Example: treble, top 20, stem up: 26 - 17 = 9, so
                        // y = 9 * step.
                        if (hasStem && stemUp) {
                            top += 6
                        }
                        val above: Int
                        if (clef == treble && top > 17) {
                            above = top - 17
                        } else if (clef == bass && top > 19) {
                            above = top - 19
                        } else if (clef == alto && top > 18) {
                            above = top - 18
                        } else {
                            above = 0
                        }
                        if (above > 0) {
                            techniqueGlyph.positioned = true
                            techniqueGlyph.y = above * step
                        }
                    }
                } else {
                    techniqueGlyph = null
                }
            } else {
                techniqueGlyph = null
            }
            if (techniqueGlyph != null) {
                glyphs.add(techniqueGlyph)
            } else if (clef == neutral) {
                // shifted is true when there are articulations and the chord is forced up, or is
                // unforced and stemless or stem down. Placement is 1 when forced up, 2 when forced
                // down, 0 when free.
                glyphs.addAll(drumTechniqueGlyphs(chord, minX, hasStem, stemUp, articulations.size > 0 && (if (forced) forcedUp else !hasStem || !stemUp),
                    if (forced) (if (forcedUp) 1 else 2) else 0, step))
            }
            // The ornament is placed from minX before the accidentals below widen it.
            val ornament = ornamentGlyph(chord, minX, hasStem, stemUp, clef, headWidth, step)
            val none = Accidental.NONE
            if (ornament != null) {
                glyphs.add(ornament)
                val type = chord.ornament
                val accidentalMark: Glyph?
                if (chord.ornamentAccidental != none && clef != neutral) {
                    val regularTurn = Ornament.REGULAR_TURN
                    val trill = Ornament.TRILL
                    if (type == regularTurn || type == Ornament.INVERTED_TURN || type == Ornament.UPPER_MORDENT
                        || type == Ornament.LOWER_MORDENT || type == trill) {
                        val base: Int
                        if (clef == treble) {
                            base = 16
                        } else if (clef == bass) {
                            base = 18
                        } else {
                            base = 17
                        }
                        val offset = chord.highestLine() - base
                        val raise: Int
                        if (chord.stemMark == 1) {
                            raise = if (hasStem && stemUp) 6 else 0
                        } else if (!chord.hasFlag()) {
                            raise = 3
                        } else {
                            raise = 0
                        }
                        val line = max(0, min(16, offset + raise))
                        val ordinal = chord.ornamentAccidental.ordinal
                        val code: Int
                        // Accidental ordinals 0 to 2 have their own codes; any other ordinal uses
                        // 40.
                        if (ordinal != 0) {
                            code = if (ordinal != 1) (if (ordinal != 2) 40 else 1410) else 1409
                        } else {
                            code = 1408
                        }
                        accidentalMark = Glyph(code.toChar(), 0.3f * headWidth + minX)
                        accidentalMark.y = lineOffset(base + line + (if (type == trill) 9 else 7), clef, step)
                        accidentalMark.positioned = true
                    } else {
                        accidentalMark = null
                    }
                } else {
                    accidentalMark = null
                }
                if (accidentalMark != null) {
                    glyphs.add(accidentalMark)
                }
            }
            // labels only appear when the chord has more than one note
            val multiple = notes.size > 1
            var accidentalX = 0.0f
            var previousPosition = -1
            var previousHadAccidental = false
            for (index in 0 until sorted.size) {
                val note = sorted[index]
                val fingering = note.fingering
                val hasFingering = multiple && fingering != null && fingering.length > 0
                val stringLabel = note.stringLabel
                val hasString = multiple && stringLabel != null && stringLabel.length > 0
                val label = note.label
                val hasLabel = multiple && label != null && label.length > 0
                val accidental = note.accidental
                if (accidental != none || hasFingering || hasString || hasLabel) {
                    val doubleSharp = accidental == Accidental.DOUBLE_SHARP
                    // A note near the previous marked note moves further left: within 4 positions
                    // when either has an accidental, within 2 otherwise. Else the column restarts
                    // one head width left of x (1.5 for a double sharp), plus one more when the
                    // head was displaced by a second.
                    if (previousPosition != -1 && ((previousHadAccidental || accidental != none) && note.position - previousPosition < 4 || note.position - previousPosition < 2)) {
                        // Example: x 100, headWidth 10: an accidental at 90, then one 3 positions
                        // higher at 80. A nearby note with only a label moves just 5.
                        accidentalX -= if (accidental != none) (if (doubleSharp) headWidth * 1.5f else headWidth) else 0.5f * headWidth
                    } else {
                        accidentalX = x - (if (doubleSharp) headWidth * 1.5f else headWidth)
                        if (clusterLower.contains(note.position.toInt()) || clusterUpper.contains(note.position.toInt())) {
                            accidentalX -= headWidth
                        }
                    }
                    previousPosition = note.position.toInt()
                    val current = note.accidental
                    if (current != none) {
                        previousHadAccidental = true
                    } else {
                        previousHadAccidental = false
                    }
                    if (current != none) {
                        val symbol = note.accidentalGlyph(false)
                        val glyph = Glyph(symbol, accidentalX)
                        glyph.y = lineOffset(note.position.toInt(), clef, step)
                        glyph.positioned = true
                        glyphs.add(glyph)
                        minX = min(minX, accidentalX)
                    }
                    if (hasFingering) {
                        val labelX = if (note.accidental == none) accidentalX else accidentalX - wideHeadWidth
                        val fingeringLabel = FingeringLabel()
                        fingeringLabel.x = labelX
                        fingeringLabel.note = note
                        fingeringLabel.isLast = index == sorted.size - 1
                        fingeringLabel.isFirst = index == 0
                        fingerings.add(fingeringLabel)
                        // Every label widens the chord one head width to the left, even when an
                        // accidental already did.
                        minX -= headWidth
                    }
                    if (hasString) {
                        var labelX: Float
                        if (note.accidental != none) {
                            labelX = accidentalX - headWidth
                        } else {
                            labelX = accidentalX
                        }
                        if (hasFingering) {
                            labelX -= headWidth
                        }
                        val stringMark = StringLabel()
                        stringMark.x = labelX
                        stringMark.note = note
                        stringMark.isLast = index == sorted.size - 1
                        stringMark.isFirst = index == 0
                        stringLabels.add(stringMark)
                        minX -= headWidth
                    }
                    if (hasLabel) {
                        var labelX = accidentalX - headWidth
                        if (note.accidental != none) {
                            labelX -= headWidth
                        }
                        if (hasFingering) {
                            labelX -= headWidth
                        }
                        val noteLabel = NoteLabel()
                        noteLabel.x = labelX
                        noteLabel.note = note
                        noteLabel.isLast = index == sorted.size - 1
                        noteLabel.isFirst = index == 0
                        labels.add(noteLabel)
                        minX -= headWidth
                    }
                }
            }
            // Note marks sit one head right of the rightmost head. Whole notes and half rests use
            // the wider width.
            val markX = if (duration != whole && (duration != half || !chord.isRest())) maxX + headWidth else maxX + wideHeadWidth
            if (chord.noteMark != 1) {
                val restChord = chord.isRest()
                for (note in sorted) {
                    val mark = chord.noteMark
                    val symbol: Char
                    if (clef == neutral) {
                        val position = note.position
                        // Position 50 gets symbols chosen by forced direction rather than by line.
                        if (position.toInt() == 50 && mark == 2) {
                            symbol = if (forced) (if (forcedUp) '\u0263' else '\u025a') else '\u00a1'
                        } else if (position.toInt() == 50 && mark == 3) {
                            symbol = if (forced) (if (forcedUp) '\u06d1' else '\u06c8') else '\u06cd'
                        } else if (mark == 2) {
                            // On drum staves the code follows the staff line: base 602 for mark 2,
                            // 1736 for mark 3.
                            symbol = (DrumMap.staffLine(position) + 602).toChar()
                        } else if (mark != 3) {
                            symbol = '\u0000'
                        } else {
                            symbol = (DrumMap.staffLine(position) + 1736).toChar()
                        }
                    } else if (note.position.toInt() != 50) {
                        if (mark != 1) {
                            symbol = if (mark == 2) '\u0250' else '\u06be'
                        } else {
                            symbol = '\u0000'
                        }
                    } else if (mark != 2) {
                        if (mark == 3) {
                            if (forced) {
                                if (forcedUp) {
                                    symbol = '\u06d1'
                                } else {
                                    symbol = '\u06c8'
                                }
                            } else {
                                symbol = '\u06cd'
                            }
                        } else {
                            symbol = '\u0000'
                        }
                    } else if (!forced) {
                        symbol = '\u00a1'
                    } else if (!forcedUp) {
                        symbol = '\u025a'
                    } else {
                        symbol = '\u0263'
                    }
                    val glyph = Glyph(symbol, markX)
                    if (!restChord && clef != neutral) {
                        glyph.y = lineOffset(note.position.toInt(), clef, step)
                        glyph.positioned = true
                    }
                    glyphs.add(glyph)
                }
            }
            val stemMark = chord.stemMark
            // No stem mark is drawn for beamed or grouped chords.
            if (stemMark != 1 && beam == null && stemGroup == null) {
                val symbol: Char
                if (clef == neutral) {
                    if (highestPosition.toInt() != 50) {
                        var line = DrumMap.staffLine(highestPosition)
                        val kind = Ordinals.of(stemMark)
                        if (kind != 1) {
                            if (kind != 2) {
                                if (kind != 3) {
                                    if (kind != 4) {
                                        if (kind != 5) {
                                            symbol = '\u0000'
                                        } else if (!forcedUp) {
                                            symbol = '\u0697'
                                        } else {
                                            // Forced-up drum marks step their code by staff line;
                                            // the others use one fixed symbol.
                                            line += 1700
                                            symbol = line.toChar()
                                        }
                                    } else if (!forcedUp) {
                                        symbol = '\u0670'
                                    } else {
                                        line += 1661
                                        symbol = line.toChar()
                                    }
                                } else if (!forcedUp) {
                                    symbol = '\u0649'
                                } else {
                                    line += 1622
                                    symbol = line.toChar()
                                }
                            } else if (!forcedUp) {
                                symbol = '\u0622'
                            } else {
                                line += 1583
                                symbol = line.toChar()
                            }
                        } else if (!forcedUp) {
                            symbol = '\u02b0'
                        } else {
                            line += 701
                            symbol = line.toChar()
                        }
                    } else {
                        val kind = Ordinals.of(stemMark)
                        if (kind == 1) {
                            symbol = if (forcedUp) '\u02c5' else '\u02b0'
                        } else if (kind == 2) {
                            symbol = if (forcedUp) '\u0637' else '\u0622'
                        } else if (kind == 3) {
                            symbol = if (forcedUp) '\u065e' else '\u0649'
                        } else if (kind == 4) {
                            symbol = if (forcedUp) '\u0685' else '\u0670'
                        } else if (kind == 5) {
                            symbol = if (forcedUp) '\u06ac' else '\u0697'
                        } else {
                            symbol = '\u0000'
                        }
                    }
                } else {
                    symbol = stemMarkGlyph(chord, clef, forced, forcedUp, stemUp)
                }
                glyphs.add(Glyph(symbol, noteX))
            }
            val layout = ChordLayout()
            layout.chord = chord
            layout.glyphs = glyphs
            layout.fingerings = fingerings
            layout.stringLabels = stringLabels
            layout.labels = labels
            // layout.x is the chord x, not the shifted noteX.
            layout.x = x
            val graceNotes = chord.graceNotes
            if (graceNotes != null && graceNotes.size > 0) {
                val count = graceNotes.size
                // grace notes are beamed unless one of them is slashed or a quarter or longer
                var beamed = true
                if (count > 1) {
                    for (grace in graceNotes) {
                        if (grace.graceStyle == 2) {
                            beamed = false
                        }
                        val graceDuration = grace.duration
                        if (graceDuration == NoteType.QUARTER || graceDuration == half || graceDuration == whole) {
                            beamed = false
                        }
                    }
                } else {
                    beamed = false
                }
                val graceLayouts = ArrayList<ChordLayout>()
                // Only the non-compact spacing scales with density. Example: three grace notes at
                // spacing 10 sit at x - 30, x - 20 and x - 10.
                val spacing = if (compact) 7.0f else 10.0f * Metrics.density
                for (index in 0 until graceNotes.size) {
                    // Grace notes inherit the chord's forced direction.
                    graceLayouts.add(layoutGraceNote(graceNotes[index], clef, x - (graceNotes.size - index) * spacing, beamed, forced, forcedUp, step))
                }
                layout.graceNotes = graceLayouts
            }
            return layout
        }
        return ChordLayout()
    }

    /**
     * Lays out a grace note from its first note only. Head, ledger lines and accidental are always
     * laid out; stem and flag only when unbeamed. An empty chord gives an empty ChordLayout.
     */
    @JvmStatic
    fun layoutGraceNote(chord: Chord, clef: Clef, x: Float, beamed: Boolean, forced: Boolean, forcedUp: Boolean, step: Float): ChordLayout {
        val notes = chord.notes
        var drawn: List<Note> = notes
        val duration = chord.duration
        val glyphs = ArrayList<Glyph?>()
        if (drawn != null && notes.size != 0) {
            val neutral = Clef.NEUTRAL
            var layoutClef = clef
            val drum = clef == neutral && !chord.isRest()
            val treble = Clef.G
            val none = Accidental.NONE
            var head = NoteHead.NORMAL
            // drum grace notes are drawn as a single note on the treble staff
            if (drum) {
                val first = notes[0]
                val mapped = Note((DrumMap.staffLine(first.position) + 8).toByte(), none)
                val position = first.position
                // The head shape table covers positions 0 to 32; other positions keep the normal
                // head.
                if (position >= 0 && position < 33) {
                    val shape = DrumMap.headShapes[position.toInt()]
                    if (shape == 1) {
                        head = NoteHead.X
                    } else if (shape == 2) {
                        head = NoteHead.TRIANGLE
                    }
                }
                drawn = Collections.singletonList(mapped)
                layoutClef = treble
            }
            val hasStem = !chord.isRest() && duration != NoteType.WHOLE
            val stemUp: Boolean
            if (drum) {
                // Drum grace notes always point up.
                stemUp = true
            } else if (forced) {
                stemUp = forcedUp
            } else {
                stemUp = chord.isStemUp(layoutClef)
            }
            val note = drawn[0]
            var line = note.position.toInt()
            if (layoutClef == treble) {
                line += 2
            } else if (layoutClef == Clef.C) {
                line++
            }
            val y = line * step
            val symbol = note.headGlyph(layoutClef, chord.duration, forced, forcedUp, true)
            // Same ledger rule as ledgerLines, using the grace-sized glyph.
            if (line < 10) {
                while (line < 10) {
                    if (line % 2 == 1) {
                        glyphs.add(Glyph('\u0579', x, line * step))
                    }
                    line++
                }
            } else if (line > 20) {
                for (i7 in 21..line) {
                    if (i7 % 2 == 1) {
                        glyphs.add(Glyph('\u0579', x, i7 * step))
                    }
                }
            }
            val headGlyph = Glyph(symbol, x, y)
            headGlyph.noteHead = head
            glyphs.add(headGlyph)
            if (!beamed && hasStem) {
                val flagged = chord.hasFlag()
                if (layoutClef == neutral) {
                    for (drawnNote in drawn) {
                        val stem = DrumMap.stemGlyph(drawnNote, duration, stemUp)
                        glyphs.add(Glyph(stem, x, 0.0f))
                    }
                    if (flagged) {
                        val flag = DrumMap.flagGlyph((Lists.fromEnd(1, drawn) as Note).position.toInt(), duration, stemUp)
                        glyphs.add(Glyph(flag, x, 0.0f))
                    }
                } else {
                    val stemCode = if (stemUp) 1402 else 1403
                    glyphs.add(Glyph(stemCode.toChar(), x, y))
                    if (flagged) {
                        // The flag style comes from graceStyle, so styles 2 and 3 pick their fixed
                        // flags.
                        val flag = flagGlyph(chord.graceStyle, duration, stemUp)
                        glyphs.add(Glyph(flag, x, y))
                    }
                }
            }
            if (note.accidental != none) {
                val accidental = note.accidentalGlyph(true)
                glyphs.add(Glyph(accidental, x, y))
            }
            val layout = ChordLayout()
            layout.chord = chord
            layout.glyphs = glyphs
            layout.x = x
            return layout
        }
        return ChordLayout()
    }

}
