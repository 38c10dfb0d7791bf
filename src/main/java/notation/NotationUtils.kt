/*
 * Builds the glyph lists that draw a chord on a staff, and also holds Parcel field writers,
 * view-tag lookups, a tap-tempo button setup, a drawable lookup and a two-pass mask filter.
 * buildNoteLayout is the main path: it sorts the chord's notes, decides stem direction and voice
 * shifts, and places heads, ledger lines, stem and flag. It then adds articulations, technique
 * marks, the ornament, accidentals with fingering, string and note labels, dots and the stem mark,
 * and lays out each grace note through layoutGraceNote. Heights are staff positions times step,
 * with the G clef adding 2 and Clef.C adding 1 to the position, and under the neutral clef pitches
 * pass through DrumMap and most marks are placed as G clef positions. The Parcel writers share one
 * format: an int header with the field id in the low 16 bits and the size in the upper 16, or a
 * size placeholder that finishObjectHeader fills in once the payload is written.
 */
package notation

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.EditText
import app.scan.BlurTask
import app.scan.ImageFilterTask
import java.util.stream.IntStream
import com.sc.scorecreator.R
import androidx.appcompat.widget.ResourceManagerInternal
import androidx.savedstate.SavedStateRegistryOwner
import app.score.NoopClickListener
import app.score.TapTempoTouchListener
import kotlin.math.max
import kotlin.math.roundToInt
import app.util.ListUtils
import app.ui3.AppSettings
import app.layout.BeamGroup as Beam
import app.layout.NoteEntry as ChordLayout
import app.layout.NoteLabel as FingeringLabel
import app.layout.Notehead as Glyph
import app.layout.NoteLabel
import app.layout.BeamRule as StemGroup
import app.layout.NoteLabel as StringLabel
import app.model.NoteOrderComparator
import app.model.Accidental
import app.model.Chord
import app.model.Mood as Clef
import app.model.DrumMap
import app.model.Note
import app.model.NoteHead
import app.model.NoteType
import app.model.Ornament
import app.model.PlayingTechnique
import java.util.Collections
import kotlin.math.min

/**
 * Static helpers for score glyph layout, parcel writing, pointer gestures and small platform utilities.
 */
object NotationUtils {

    /**
     * Glyph for the chord's ornament (turns, mordents, trill, arpeggios, strums, tremolo), or null.
     */
    @JvmStatic
    fun ornamentGlyph(chord: Chord, x: Float, hasStem: Boolean, stemUp: Boolean, clef: Clef, headWidth: Float, step: Float): Glyph? {
        // Rests get no ornament, and every branch that finds nothing to draw ends at the null
        // below: an unknown ornament type, a T32TH or S64TH tremolo, or a tremolo left with zero
        // strokes.
        if (!chord.isRest()) {
            val ornament = chord.ornament
            val trill = Ornament.TRILL
            // 262144 is the chord option that suppresses the trill sign
            if (ornament != trill || !chord.hasSpanMark(262144)) {
                val current = chord.ornament
                val lowerMordent = Ornament.LOWER_MORDENT
                val upperMordent = Ornament.UPPER_MORDENT
                val invertedTurn = Ornament.INVERTED_TURN
                val bass = Clef.F
                val treble = Clef.G
                val raise = 3
                val regularTurn = Ornament.REGULAR_TURN
                // Turns, mordents and the trill share one height rule. The highest pitch is
                // measured from a clef base (16 for G, 18 for F, 17 otherwise), raised, clamped to
                // 0..16 and added to a base code per type. Example: G clef, highest pitch 22,
                // tupletCount 1 and an up stem give 22 - 16 + 6 = 12, so the result is the type's
                // base code plus 12.
                if (current == regularTurn || current == invertedTurn || current == upperMordent || current == lowerMordent || current == trill) {
                    var cap = 16
                    val base = if (clef == treble) 16 else if (clef == bass) 18 else 17
                    val offset = chord.getMaxPitch() - base
                    var line: Int
                    // When tupletCount is 1, only a stemmed up chord lifts the mark, by 6. For any
                    // other tupletCount the stem is ignored, and the lift is 3 unless the chord is
                    // shorter than a quarter.
                    if (chord.tupletCount == 1) {
                        line = offset + (if (hasStem && stemUp) 6 else 0)
                    } else {
                        line = offset + (if (chord.isShorterThanQuarter()) 0 else raise)
                    }
                    if (line < 0) {
                        line = 0
                    }
                    // Together with the check above, this clamps line to 0..16. cap stays 16 for
                    // larger lines, so a chord high above the staff maps to at most base + 16, and
                    // a line of -3 becomes 0.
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
                    // Only x is passed here; the height computed above reaches the drawing through
                    // the chosen code rather than through a y value.
                    return Glyph(code, x)
                }
                val arpeggio = Ornament.ARPEGGIO
                val strumDown = Ornament.STRUM_DOWN
                val strumUp = Ornament.STRUM_UP
                val arpeggioDown = Ornament.ARPEGGIO_DOWN
                // Arpeggios and strums share one placement. A chord spanning at most 8 positions
                // uses one code and a wider chord uses the other, and x is moved left past any
                // accidentals in the chord.
                if (current == arpeggio || current == arpeggioDown || current == strumUp || current == strumDown) {
                    var lowest = chord.getMinPitch()
                    val highest = chord.getMaxPitch()
                    val start: Int
                    // start is the lowest pitch shifted by the clef: G adds 2, F adds nothing and
                    // any other clef, the neutral one included, adds 1.
                    if (clef == treble) {
                        start = lowest + 2
                    } else if (clef == bass) {
                        start = lowest
                    } else {
                        start = lowest + 1
                    }
                    val y: Float
                    val glyphCode: Int
                    // Integer division centres the glyph on the chord. Example: G clef, lowest 10,
                    // highest 14 give start 12 and (10 + 8 - 14) / 2 = 2, so y = 10 * step with
                    // the short-span code.
                    if (highest - lowest <= 8) {
                        y = (start - (lowest + 8 - highest) / 2) * step
                        glyphCode = 2405
                    } else {
                        // For wider chords lowest is raised by 12 only after start was taken, so
                        // only the centring term changes. Example: G clef, lowest 4, highest 20
                        // give start 6; lowest becomes 16 and (16 - 20) / 2 = -2, so y = 8 * step
                        // with the wide-span code.
                        lowest += 12
                        y = (start - (lowest - highest) / 2) * step
                        glyphCode = 2406
                    }
                    val sorted = ArrayList<Note>()
                    sorted.addAll(chord.notes)
                    // Notes are copied before sorting, so the chord's own list keeps its order.
                    // false is passed to the comparator whatever the clef, unlike buildNoteLayout,
                    // which passes true under the neutral clef.
                    Collections.sort(sorted, NoteOrderComparator(false))
                    // left lies one head width plus 2 to the left of x. Accidental columns are
                    // counted further left from it, and minX keeps the leftmost one.
                    val left = x - headWidth - 2.0f
                    var column = 0.0f
                    var minX = left
                    var previous = -1
                    for (index in 0 until sorted.size) {
                        val note = sorted[index]
                        if (note.accidental != Accidental.NONE) {
                            // An accidental within 4 positions of the previous accidental steps
                            // one more head width left; a farther one restarts one head width left
                            // of left. Example: accidentals at 10 and 12 give columns left -
                            // headWidth and left - 2 * headWidth, so the glyph goes to x - 3 *
                            // headWidth - 2. Notes without an accidental neither move the column
                            // nor update previous.
                            if (previous != -1 && note.pitch - previous < 4) {
                                column -= headWidth
                            } else {
                                column = left - headWidth
                            }
                            minX = min(minX, column)
                            previous = note.pitch.toInt()
                        }
                    }
                    val glyph = Glyph(glyphCode.toChar(), minX, y)
                    val type = chord.ornament
                    // downward is set only for ARPEGGIO_DOWN. strum is -1 for STRUM_UP, 1 for
                    // STRUM_DOWN and 0 for both arpeggio types.
                    glyph.downward = type == arpeggioDown
                    glyph.strum = if (type == strumUp) -1 else if (type == strumDown) 1 else 0
                    return glyph
                }
                if (current == Ornament.TREMOLO) {
                    val duration = chord.noteValue
                    // Tremolo marks are skipped for T32TH and S64TH chords, which makes the method
                    // return null for them.
                    if (duration != NoteType.T32TH && duration != NoteType.S64TH) {
                        // strokes comes from tremoloStrokes, so flags already on the stem reduce
                        // the count. Zero strokes leave glyphCode at 0, and no glyph is made.
                        val strokes = tremoloStrokes(chord)
                        val neutral = Clef.NEUTRAL
                        val glyphCode: Int
                        var line: Int
                        // With a stemmed down chord the mark is placed from the lowest pitch and
                        // uses the second set of codes; with an up stem or no stem it is placed
                        // from the highest pitch. Pitched clefs add 2 for G, nothing for F and 1
                        // for any other clef. The neutral clef uses DrumMap's line plus 10.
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
                                line = chord.getMinPitch()
                                if (clef == treble) {
                                    line += 2
                                } else if (clef != bass) {
                                    line++
                                }
                            } else {
                                line = DrumMap.minLine(chord)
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
                                line = chord.getMaxPitch()
                                if (clef == treble) {
                                    line += 2
                                } else if (clef != bass) {
                                    line++
                                }
                            } else {
                                line = DrumMap.maxLine(chord)
                                line += 10
                            }
                        }
                        if (glyphCode != 0) {
                            val glyph = Glyph(glyphCode.toChar(), x, line * step)
                            // style 3 is a buzz roll, drawn with a "z" next to the strokes
                            if (chord.tremoloKind == 3) {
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
        val style = chord.tremoloKind
        var flags = 1
        // Style 3 always gives one stroke without looking at duration. Otherwise style 1 asks for
        // 1 stroke, style 2 for 2 and any other style for 3, and one stroke is removed per flag.
        // There are no flags when isShorterThanQuarter is false; otherwise EIGHTH has 1 flag,
        // SIXTEENTH 2 and any other duration 3.
        if (style == 3) {
            return 1
        }
        val strokes = if (style == 1) 1 else if (style == 2) 2 else 3
        if (!chord.isShorterThanQuarter()) {
            flags = 0
        } else {
            val duration = chord.noteValue
            if (duration != NoteType.EIGHTH) {
                flags = if (duration == NoteType.SIXTEENTH) 2 else 3
            }
        }
        // Examples: style 0 on a SIXTEENTH gives 3 - 2 = 1, and style 1 on a SIXTEENTH gives
        // max(0, -1) = 0, so ornamentGlyph then draws no tremolo.
        return max(0, strokes - flags)
    }

    @JvmStatic
    fun stemMarkGlyph(chord: Chord, clef: Clef, forced: Boolean, forcedUp: Boolean, stemUp: Boolean): Char {
        val rest = chord.isRest()
        var shift = 2
        if (rest) {
            // For rests the three choices per kind ignore clef and stem direction: forced up,
            // forced down or unforced. forcedUp is read only when forced is set.
            val kind = (chord.tupletCount - 1)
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
            val mark = chord.tupletCount
            if (mark != 1) {
                val kind = (mark - 1)
                val bass = Clef.F
                val treble = Clef.G
                // Within each kind the G base is 2 above the F base, and any other clef sits
                // between them. These are the same offsets that lineOffset applies to positions.
                val base: Int = when (kind) {
                    1 -> if (clef == treble) 696 else if (clef == bass) 694 else 695
                    2 -> if (clef == treble) 1578 else if (clef == bass) 1576 else 1577
                    3 -> if (clef == treble) 1617 else if (clef == bass) 1615 else 1616
                    4 -> if (clef == treble) 1656 else if (clef == bass) 1654 else 1655
                    5 -> if (clef == treble) 1695 else if (clef == bass) 1693 else 1694
                    else -> return '\u0000'
                }
                var code = (chord.getMaxPitch() + base).toChar().code
                val duration = chord.noteValue
                val whole = NoteType.WHOLE
                // Whole chords and down stems drop the code by 6; on up stems T32TH adds 1 and
                // S64TH adds 2. Example: G clef, kind 1, highest pitch 18, up stem and any other
                // duration give 18 + 696 = 714.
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
                // A down stem on a non-whole chord takes off one more: 1 when a G clef chord tops
                // out at 19 or lower, or a Clef.C chord at 20 or lower, and 2 otherwise. F and any
                // other clef return without this shift. Example: G clef, kind 1, highest 18, stem
                // down: 18 + 696 - 6 = 708, and minus 1 gives 707.
                if (duration != whole && !stemUp) {
                    if (clef == treble) {
                        if (chord.getMaxPitch() <= 19) {
                            shift = 1
                        }
                    } else {
                        if (clef != Clef.C) {
                            return code.toChar()
                        }
                        if (chord.getMaxPitch() <= 20) {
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
     * Text glyphs are always marked positioned, so callers must set y themselves;
     * drumTechniqueGlyphs sets y on every glyph it returns.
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

    /**
     * Text marks of a drum chord: techniques, hit zones and stickings, stacked above and below the staff.
     */
    @JvmStatic
    fun drumTechniqueGlyphs(chord: Chord, x: Float, hasStem: Boolean, stemUp: Boolean, shifted: Boolean, placement: Int, step: Float): ArrayList<Glyph> {
        val result = ArrayList<Glyph>()
        val rest = chord.isRest()
        val notes = chord.notes
        // Rests return the empty list. Otherwise every mark built below ends up in either the
        // upper or the lower stack, and each mark gets its y there.
        if (!rest) {
            val size = notes.size
            var upperMark = false
            var upperMarkAlt = false
            var lowerMark = false
            var index = 0
            // The three flags end true when any note has pitch 11, 22 or 23 respectively; once
            // set, a flag stays true for the rest of the loop.
            while (index < size) {
                val note = notes[index]
                index++
                if (!upperMark && note.pitch.toInt() != 11) {
                    upperMark = false
                } else {
                    upperMark = true
                }
                if (!upperMarkAlt && note.pitch.toInt() != 22) {
                    upperMarkAlt = false
                } else {
                    upperMarkAlt = true
                }
                if (!lowerMark && note.pitch.toInt() != 23) {
                    lowerMark = false
                    continue
                }
                lowerMark = true
            }
            val techniques = ArrayList<Glyph>()
            val technique = chord.technique
            val pizzicato = PlayingTechnique.LEFT_HAND_PIZZICATO
            // Only LEFT_HAND_PIZZICATO and OPEN_NOTE become technique glyphs here. Under the
            // neutral clef buildNoteLayout makes no technique glyph of its own for these two and
            // calls this method instead.
            if (technique == pizzicato || technique == PlayingTechnique.OPEN_NOTE) {
                techniques.add(textGlyph(if (technique == pizzicato) '\u0a05' else '\u0a07', null, x))
            }
            // Pitch 22 alone gives an optional mark. Pitch 11 makes the mark required, even when
            // 22 is also present.
            if (upperMark || upperMarkAlt) {
                val glyph = textGlyph('\u0a07', null, x)
                glyph.optional = !upperMark
                techniques.add(glyph)
            }
            val size1 = notes.size
            var zoned: Note? = null
            // Only the first note with a nonzero dots value chooses the zone; later notes with
            // their own values are not considered.
            var i5 = 0
            while (i5 < size1) {
                val candidate = notes[i5]
                i5++
                if (candidate.dots != 0) {
                    zoned = candidate
                    break
                }
            }
            var zoneText: String? = null
            if (zoned != null) {
                var repeated = false
                val measure = chord.bar
                // The chord is looked up by identity, first in the bar's notes and, failing that,
                // in auxNotes, so the previous chord comes from the same list. A chord with no
                // bar, found in neither list, or found at index 0 never counts as repeated.
                if (measure != null) {
                    val upper = measure.notes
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
                    val voiceChords = if (i6 >= 0) measure.notes else measure.auxNotes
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
                            // The zone counts as repeated when any note of the previous chord has
                            // the same pitch and the same dots value.
                            if (previous.pitch == zoned.pitch && previous.dots == zoned.dots) {
                                repeated = true
                                break
                            }
                        }
                    }
                }
                // A dots value of 1 gives "bell", 2 gives "center" and any other nonzero value
                // gives "edge".
                if (!repeated) {
                    val zone = zoned.dots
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
            // chord.sticking is read as a bit set: bit 1 adds "R" and bit 2 adds "L", in that
            // order, so a value with both bits set gives two marks.
            val hands = intArrayOf(1, 2)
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
            // placement 2 sends technique marks below and any other value keeps them above.
            // placement 1 sends stickings above, added in reverse so that with both bits set the L
            // mark is stacked before R; any other value puts them below in R, L order.
            if (placement == 1) {
                for (i6 in stickings.size - 1 downTo 0) {
                    upperGlyphs.add(stickings[i6])
                }
            } else {
                lowerGlyphs.addAll(stickings)
            }
            val top = DrumMap.maxLine(chord)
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
            var lowLine = DrumMap.minLine(chord) + 8 - (if (hasStem && !stemUp) 6 else 0) - 5
            for (glyph in lowerGlyphs) {
                if (glyph.sticking) {
                    // A sticking mark first caps lowLine at 4 and lowers every later mark with it.
                    // Example: lowLine 9 becomes 4, so y = -15 * step.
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
        // Example: position 18 gives 20 * step under the G clef, 19 * step under Clef.C, and 18 *
        // step under F or the neutral clef.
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
        if (position < 10) {
            while (position < 10) {
                if (position % 2 == 1) {
                    // WHOLE durations use a different ledger code from every other duration. Each
                    // ledger is positioned and gets its own y.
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
     * Lays out one chord as a ChordLayout holding the glyph list (heads, ledgers, stem, flag,
     * articulations, technique, ornament, accidentals, dots, stem mark), the fingering, string and
     * note labels, and child layouts for grace notes. otherChord, when given, is compared for rest
     * merging and head shifting. A beam suppresses the stem and flag, and a beam or a stemGroup
     * suppresses the stem mark. forcedDirection with forcedUp fixes stem and mark direction. A
     * null or empty note list yields a bare ChordLayout.
     */
    @JvmStatic
    fun buildNoteLayout(chord: Chord, otherChord: Chord?, clef: Clef, x: Float, beam: Beam?, stemGroup: StemGroup?, forcedDirection: Boolean, forcedUp: Boolean,
                    wideHeadWidth: Float, headWidth: Float, step: Float, compact: Boolean): ChordLayout {
        // forced is a local copy, so a matched rest pair can clear it for the up voice without
        // touching the caller's argument.
        var forced = forcedDirection
        val notes = chord.notes
        val articulations = chord.articulations
        val duration = chord.noteValue
        val glyphs = ArrayList<Glyph?>()
        val fingerings = ArrayList<FingeringLabel>()
        val stringLabels = ArrayList<StringLabel>()
        val labels = ArrayList<NoteLabel>()
        if (notes != null && notes.size != 0) {
            val neutral = Clef.NEUTRAL
            // a rest matching the other voice's rest is drawn only once
            if (forced && clef == neutral && chord.isRest() && otherChord != null && otherChord.isRest() && chord.noteValue == otherChord.noteValue
                && chord.dotCount == otherChord.dotCount && chord.tupletCount == otherChord.tupletCount) {
                // Of the two matching rests, the call with forcedUp false returns an empty layout.
                // The call with forcedUp true goes on with forced cleared, so the single rest is
                // laid out as if unforced.
                if (!forcedUp) {
                    val layout = ChordLayout()
                    layout.chord = chord
                    layout.noteheads = glyphs
                    layout.x = x
                    return layout
                }
                forced = false
            }
            val sorted = ArrayList<Note>()
            sorted.addAll(notes)
            // The comparator gets true only under the neutral clef. sorted[0] and the last entry
            // then serve as the lowest and highest positions for the pitched stem span.
            Collections.sort(sorted, NoteOrderComparator(clef == Clef.NEUTRAL))
            val lowestPosition = sorted[0].pitch
            val highestPosition = (ListUtils.fromEnd(sorted, 1) as Note).pitch
            val rest = chord.isRest()
            val whole = NoteType.WHOLE
            // Rests and WHOLE chords have no stem, and under the neutral clef neither does a chord
            // for which DrumMap.hasOnlyNotes returns true.
            val hasStem = !rest && duration != whole && (clef != neutral || !DrumMap.hasOnlyNotes(chord))
            val stemUp: Boolean
            // Stem direction is decided in this order: a forced direction, the beam's direction,
            // DrumMap.isBeamable under the neutral clef, then chord.fitsClef. stemUp is computed
            // for stemless chords as well and is still read by articulations and marks.
            if (forced) {
                stemUp = forcedUp
            } else if (beam != null) {
                stemUp = beam.up
            } else if (clef == neutral) {
                stemUp = DrumMap.isBeamable(chord)
            } else {
                stemUp = chord.fitsClef(clef)
            }
            val shiftLeft: Boolean
            // A layer-2 chord that reaches above the other chord's lowest pitch moves half a head
            // width left. Example: a highest pitch of 14 against another chord whose lowest pitch
            // is 12 sets shiftLeft.
            if (chord.layer.toInt() == 2 && !chord.isRest() && otherChord != null && !otherChord.isRest()) {
                val otherLowest = otherChord.getMinPitch()
                shiftLeft = chord.getMaxPitch() > otherLowest
            } else {
                shiftLeft = false
            }
            // a second-voice chord whose notes touch the other voice's notes moves right
            var shiftRight = false
            // A right shift also needs layer 2, no left shift, both chords sounding, the other
            // chord holding notes, and a difference in noteValue, dotCount or tupletCount; chords
            // that match in all three are never shifted right. One pair of notes on the same or
            // adjacent lines is enough, using DrumMap lines under the neutral clef and pitches
            // otherwise, and the search stops there.
            if (!shiftLeft && !chord.isRest() && (otherChord == null || !otherChord.isRest()) && (chord.layer.toInt() == 2 && otherChord != null)) {
                val otherNotes = otherChord.notes
                if (otherNotes.size > 0 && (chord.noteValue != otherChord.noteValue || chord.dotCount != otherChord.dotCount || chord.tupletCount != otherChord.tupletCount)) {
                    outer@ for (note in notes) {
                        for (other in otherNotes) {
                            if (clef == neutral) {
                                val line = DrumMap.lineOf(note.pitch.toInt())
                                val otherLine = DrumMap.lineOf(other.pitch.toInt())
                                if (line != otherLine && (line != otherLine + 1 && line != otherLine - 1)) {
                                    continue
                                }
                            } else {
                                val position = note.pitch.toInt()
                                val otherPosition = other.pitch.toInt()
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
            // A left shift is half a head width and a right shift a full head width. Heads, stems,
            // flags, marks and dots build on noteX, while ledger lines, accidentals and the
            // starting minX still use x.
            if (shiftLeft) {
                noteX = x - headWidth / 2.0f
            } else if (shiftRight) {
                noteX = x + headWidth
            } else {
                noteX = x
            }
            // These lists hold the positions of seconds split around the stem. Only the down-stem
            // loop fills them, and the accidental pass moves an accidental one more head width
            // left when its note is in either list.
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
                val head = notes[0].notationGlyph(clef, chord.noteValue, forced, forcedUp, false)
                layoutClef = clef
                val glyph = Glyph(head, noteX)
                glyphs.add(glyph)
                // A layer-2 rest next to a sounding chord gets a y only when that chord's lowest
                // note is low. Under the neutral clef a bottom line below 4 gives y = (bottom - 4)
                // * step. Otherwise the lowest pitch plus the clef offset is used when under 14:
                // with a G clef and a lowest pitch of 8 the line is 10, so y = -4 * step.
                if (chord.layer.toInt() == 2 && otherChord != null && !otherChord.isRest()) {
                    if (clef == neutral) {
                        val bottom = DrumMap.minLine(otherChord)
                        if (bottom < 4) {
                            glyph.y = (bottom - 4) * step
                            glyph.positioned = true
                        }
                    } else {
                        val line = otherChord.getMinPitch() + (if (clef == treble) 2 else if (clef == alto) 1 else 0)
                        if (line < 14) {
                            glyph.y = (line - 14) * step
                            glyph.positioned = true
                        }
                    }
                }
                // A rest's horizontal extent is x itself, even when noteX is shifted.
                minX = x
                maxX = minX
            } else {
                val normal = NoteHead.NORMAL
                if (hasStem && !stemUp) {
                    var index = sorted.size - 1
                    minX = x
                    maxX = minX
                    var shifted = false
                    var currentLine = -1
                    while (index >= 0) {
                        val note = sorted[index]
                        val head = note.notationGlyph(clef, chord.noteValue, forced, forcedUp, false)
                        val line = if (clef == neutral) DrumMap.lineOf(note.pitch.toInt()) else note.pitch.toInt()
                        val prior = currentLine
                        currentLine = line
                        val headX: Float
                        // the lower note of a second is moved to the left of the stem
                        if (prior != -1 && prior - currentLine <= 1 && !shifted) {
                            headX = noteX - headWidth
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
                            glyph.y = lineOffset(note.pitch.toInt(), clef, step)
                            glyph.positioned = true
                            // A chord noteHead other than NORMAL, null included, is copied onto
                            // each head, with null stored as NORMAL, and only then is hollow set
                            // for WHOLE and HALF. A NORMAL chord noteHead leaves both fields
                            // untouched.
                            var noteHead = chord.noteHead
                            if (noteHead != normal) {
                                if (noteHead == null) {
                                    noteHead = normal
                                }
                                glyph.noteHead = noteHead
                                val chordDuration = chord.noteValue
                                glyph.hollow = chordDuration == whole || chordDuration == half
                            }
                            // Ledger lines come from the note's pitch and the clef and sit at x,
                            // not at the head's possibly shifted x.
                            val ledgers = ledgerLines(note.pitch.toInt(), clef, duration, x, step)
                            if (ledgers.size > 0) {
                                glyphs.addAll(ledgers)
                            }
                        } else if (DrumMap.noteheadFor(note, duration) != null) {
                            // Under the neutral clef a head is styled and positioned only when
                            // DrumMap.noteheadFor returns a value; otherwise the glyph stays
                            // unpositioned. The DrumMap line plus 8 is placed as a G clef
                            // position, and pitch 32 is never hollow.
                            val drumLine = currentLine + 8
                            val drumHead = DrumMap.noteheadFor(note, duration)
                            glyph.noteHead = drumHead ?: normal
                            glyph.hollow = (duration == whole || duration == half) && note.pitch.toInt() != 32
                            var flags = DrumMap.getFlags(note)
                            // With a stemmed up chord, flag bit 0x10 is replaced by 0x20 and the
                            // other bits are kept. Example: flags 0x13 become 0x23.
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
                        // minX and maxX follow every head. maxX later sets the dot column, and
                        // minX anchors the technique, ornament and drum text marks.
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
                        val head = note.notationGlyph(clef, chord.noteValue, forced, forcedUp, false)
                        val line: Int
                        if (clef == neutral) {
                            line = DrumMap.lineOf(note.pitch.toInt())
                        } else {
                            line = note.pitch.toInt()
                        }
                        val headX: Float
                        // the upper note of a second is moved to the right
                        if (previousLine != -1 && line - previousLine <= 1 && !shifted) {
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
                            glyph.y = lineOffset(note.pitch.toInt(), clef, step)
                            glyph.positioned = true
                            var noteHead = chord.noteHead
                            if (noteHead != normal) {
                                if (noteHead == null) {
                                    noteHead = normal
                                }
                                glyph.noteHead = noteHead
                                val chordDuration = chord.noteValue
                                glyph.hollow = chordDuration == whole || chordDuration == half
                            }
                            val ledgers = ledgerLines(note.pitch.toInt(), clef, duration, x, step)
                            if (ledgers.size > 0) {
                                glyphs.addAll(ledgers)
                            }
                        } else if (DrumMap.noteheadFor(note, duration) != null) {
                            val drumLine = line + 8
                            val drumHead = DrumMap.noteheadFor(note, duration)
                            glyph.noteHead = drumHead ?: normal
                            glyph.hollow = (duration == whole || duration == half) && note.pitch.toInt() != 32
                            var flags = DrumMap.getFlags(note)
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
            // The stem and flag are drawn here only for an unbeamed chord that has a stem.
            if (beam == null && hasStem) {
                val flagged = chord.isShorterThanQuarter()
                if (clef == neutral) {
                    val first = sorted[0]
                    val last = ListUtils.fromEnd(sorted, 1) as Note
                    var line = DrumMap.lineOf(first.pitch.toInt())
                    val lastLine = DrumMap.lineOf(last.pitch.toInt())
                    val stem = DrumMap.charFor(first, duration, stemUp)
                    val startLine = line
                    if (line < lastLine) {
                        while (line < lastLine) {
                            glyphs.add(Glyph((stem.code + line - startLine).toChar(), noteX))
                            line += 5
                        }
                    }
                    glyphs.add(Glyph((stem.code + lastLine - startLine).toChar(), noteX))
                    if (flagged) {
                        val flag = DrumMap.charForDuration(if (stemUp) last.pitch.toInt() else first.pitch.toInt(), duration, stemUp)
                        glyphs.add(Glyph(flag, noteX))
                    }
                } else {
                    // A pitched stem repeats one code at every 5th position from the lowest up to
                    // just below the highest, then once more at the highest. Example: positions 10
                    // to 22 give pieces at 10, 15, 20 and 22. A style-1 flag goes at the highest
                    // position for an up stem and at the lowest for a down stem.
                    val stemCode: Int
                    if (stemUp) {
                        stemCode = 624
                    } else {
                        stemCode = 656
                    }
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
                val articulation = articulations[articulationIndex]
                articulationIndex++
                val mark = Glyph()
                val markClef: Clef
                var line: Int
                val oppositeLine: Int
                if (clef == neutral) {
                    line = if (chord.isRest()) 0 else DrumMap.maxLine(chord) + 8
                    oppositeLine = if (chord.isRest()) 0 else DrumMap.minLine(chord) + 8
                    markClef = treble
                } else {
                    line = chord.getMaxPitch()
                    oppositeLine = chord.getMinPitch()
                    markClef = layoutClef
                }
                var code = 0
                var known = true
                // Ordinals 1 to 5 each have four codes. A forced up mark or an unforced mark on a
                // down stem stays at line. A forced down mark or an unforced mark on an up stem
                // moves to oppositeLine, the lowest pitch or DrumMap line.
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
                            // Forced rests pick one of two fixed codes by direction, and an
                            // unforced rest keeps 1352.
                            if (chord.isRest()) {
                                code = if (forcedUp) 1355 else 1391
                            } else if (forcedUp) {
                                // Example with a G clef (offset 0): the limit is 11, so a highest
                                // pitch of 14 gives 1352 + 3 = 1355, while pitches up to 11 keep
                                // 1352. F adds 2 and Clef.C adds 1 to the limit.
                                var limit = if (markClef == bass) 2 else if (markClef == alto) 1 else 0
                                limit += 11
                                if (line > limit) {
                                    code = 1352 + line - limit
                                }
                                code = code.toChar().code
                            } else {
                                // Example with a G clef: a lowest pitch of 10 is within 14, so the
                                // base is 1390 and G adds 2, giving 1392; a lowest pitch of 16
                                // falls back to 1394 + 2 = 1396. Under F the limit becomes 16, the
                                // fallback base is 1396 and nothing is added.
                                var limit = if (markClef == bass) 2 else if (markClef == alto) 1 else 0
                                val base: Char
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
                        // A line of -1 makes the code below leave this mark without a y.
                        line = -1
                    }
                    else -> known = false
                }
                if (known) {
                    mark.glyph = code.toChar()
                    mark.x = noteX
                    if (line != -1) {
                        // Example: a G clef and a highest pitch of 20 give y = 22 * step. Under
                        // the neutral clef the top line + 8 is treated the same way, because
                        // markClef is G there.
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
                    // Under the neutral clef, LEFT_HAND_PIZZICATO and OPEN_NOTE are left to
                    // drumTechniqueGlyphs, which draws them as text marks.
                    if (clef == neutral && (technique == PlayingTechnique.LEFT_HAND_PIZZICATO || technique == PlayingTechnique.OPEN_NOTE)) {
                        techniqueGlyph = null
                    } else {
                        techniqueGlyph = Glyph()
                        techniqueGlyph.x = minX
                        // Ordinals 8 to 12 carry text with code 2567, ordinals 1 to 7 get their
                        // own codes, and 13 uses 2567 without text. Any other ordinal keeps code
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
                        // The mark is raised only when the highest pitch, plus 6 for a stemmed up
                        // chord, passes a clef limit (G 17, F 19, Clef.C 18); the excess becomes
                        // y. Example: G clef, highest 15, up stem gives 21 - 17 = 4, so y = 4 *
                        // step. Under the neutral clef no limit applies and y stays unset.
                        var top = chord.getMaxPitch()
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
                // shifted is passed when the chord has articulations and either the forced
                // direction is up or, unforced, the chord has no stem or a down stem. placement is
                // 1 for forced up, 2 for forced down and 0 otherwise.
                glyphs.addAll(drumTechniqueGlyphs(chord, minX, hasStem, stemUp, articulations.size > 0 && (if (forced) forcedUp else !hasStem || !stemUp),
                    if (forced) (if (forcedUp) 1 else 2) else 0, step))
            }
            // The ornament is anchored at minX, the left edge of the heads as placed so far;
            // accidentals and labels extend minX only after this.
            val ornament = ornamentGlyph(chord, minX, hasStem, stemUp, clef, headWidth, step)
            val none = Accidental.NONE
            if (ornament != null) {
                glyphs.add(ornament)
                val type = chord.ornament
                // An ornament accidental is added only under a pitched clef and only for turns,
                // mordents and the trill. Its line repeats ornamentGlyph's clamped computation, so
                // the two match.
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
                        val offset = chord.getMaxPitch() - base
                        val raise: Int
                        if (chord.tupletCount == 1) {
                            raise = if (hasStem && stemUp) 6 else 0
                        } else if (!chord.isShorterThanQuarter()) {
                            raise = 3
                        } else {
                            raise = 0
                        }
                        val line = max(0, min(16, offset + raise))
                        val ordinal = chord.ornamentAccidental.ordinal
                        val code: Int
                        if (ordinal != 0) {
                            // Ordinals 0, 1 and 2 of ornamentAccidental map to their own codes,
                            // and any other value maps to 40.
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
                val fingering = note.text
                val hasFingering = multiple && fingering != null && fingering.length > 0
                val stringLabel = note.comment
                val hasString = multiple && stringLabel != null && stringLabel.length > 0
                val label = note.label
                val hasLabel = multiple && label != null && label.length > 0
                val accidental = note.accidental
                // Notes with neither an accidental nor a label leave accidentalX, previousPosition
                // and previousHadAccidental untouched.
                if (accidental != none || hasFingering || hasString || hasLabel) {
                    val doubleSharp = accidental == Accidental.DOUBLE_SHARP
                    // A note joins the previous column when it lies under 4 positions from the
                    // previously placed note and either of them has an accidental, or under 2
                    // positions in any case. The column then steps left by 1.5 head widths for
                    // DOUBLE_SHARP, 1 for other accidentals, or 0.5 for a label-only note.
                    // Otherwise it restarts at x minus 1, or 1.5, head widths, and one more when
                    // the note is in a second. Example: accidentals at 10 and 12 go to x -
                    // headWidth and x - 2 * headWidth.
                    if (previousPosition != -1 && ((previousHadAccidental || accidental != none) && note.pitch - previousPosition < 4 || note.pitch - previousPosition < 2)) {
                        accidentalX -= if (accidental != none) (if (doubleSharp) headWidth * 1.5f else headWidth) else 0.5f * headWidth
                    } else {
                        accidentalX = x - (if (doubleSharp) headWidth * 1.5f else headWidth)
                        if (clusterLower.contains(note.pitch.toInt()) || clusterUpper.contains(note.pitch.toInt())) {
                            accidentalX -= headWidth
                        }
                    }
                    previousPosition = note.pitch.toInt()
                    val current = note.accidental
                    if (current != none) {
                        previousHadAccidental = true
                    } else {
                        previousHadAccidental = false
                    }
                    if (current != none) {
                        val symbol = note.accidentalGlyph(false)
                        val glyph = Glyph(symbol, accidentalX)
                        glyph.y = lineOffset(note.pitch.toInt(), clef, step)
                        glyph.positioned = true
                        glyphs.add(glyph)
                        minX = min(minX, accidentalX)
                    }
                    // Every label column is measured from accidentalX. A fingering moves left by
                    // wideHeadWidth past an accidental. A string label moves one head width past
                    // an accidental and one more past a fingering. A note label starts one head
                    // width left and adds the same two steps. Each label added also takes one head
                    // width off minX.
                    if (hasFingering) {
                        val labelX = if (note.accidental == none) accidentalX else accidentalX - wideHeadWidth
                        val fingeringLabel = FingeringLabel()
                        fingeringLabel.x = labelX
                        fingeringLabel.note = note
                        fingeringLabel.isLast = index == sorted.size - 1
                        fingeringLabel.isFirst = index == 0
                        fingerings.add(fingeringLabel)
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
            // Dots sit one head width right of the rightmost head, or wideHeadWidth right of it
            // for WHOLE chords and HALF rests.
            val markX = if (duration != whole && (duration != half || !chord.isRest())) maxX + headWidth else maxX + wideHeadWidth
            // One dot glyph is added per note whenever dotCount is not 1. Pitch 50 has fixed codes
            // for dotCount 2 and 3, chosen by the forced direction. Other neutral-clef notes take
            // DrumMap's line plus a base per count. Other pitched notes take one code for 2 and
            // another for any other count.
            if (chord.dotCount != 1) {
                val restChord = chord.isRest()
                for (note in sorted) {
                    val mark = chord.dotCount
                    val symbol: Char
                    if (clef == neutral) {
                        val position = note.pitch
                        if (position.toInt() == 50 && mark == 2) {
                            symbol = if (forced) (if (forcedUp) '\u0263' else '\u025a') else '\u00a1'
                        } else if (position.toInt() == 50 && mark == 3) {
                            symbol = if (forced) (if (forcedUp) '\u06d1' else '\u06c8') else '\u06cd'
                        } else if (mark == 2) {
                            symbol = (DrumMap.lineOf(position.toInt()) + 602).toChar()
                        } else if (mark != 3) {
                            symbol = '\u0000'
                        } else {
                            symbol = (DrumMap.lineOf(position.toInt()) + 1736).toChar()
                        }
                    } else if (note.pitch.toInt() != 50) {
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
                    // Only dots of sounding pitched chords get a y, taken from each note's own
                    // position.
                    if (!restChord && clef != neutral) {
                        glyph.y = lineOffset(note.pitch.toInt(), clef, step)
                        glyph.positioned = true
                    }
                    glyphs.add(glyph)
                }
            }
            val stemMark = chord.tupletCount
            // A stem mark is added only when tupletCount is not 1 and the chord has neither a beam
            // nor a stemGroup.
            if (stemMark != 1 && beam == null && stemGroup == null) {
                val symbol: Char
                if (clef == neutral) {
                    // Under the neutral clef the choice reads forcedUp alone, even when forced is
                    // false. With forcedUp the code is DrumMap's line of the highest position plus
                    // a base per kind; otherwise it is a fixed code. A highest position of 50 uses
                    // fixed codes both ways.
                    if (highestPosition.toInt() != 50) {
                        var line = DrumMap.lineOf(highestPosition.toInt())
                        val kind = (stemMark - 1)
                        if (kind != 1) {
                            if (kind != 2) {
                                if (kind != 3) {
                                    if (kind != 4) {
                                        if (kind != 5) {
                                            symbol = '\u0000'
                                        } else if (!forcedUp) {
                                            symbol = '\u0697'
                                        } else {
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
                        val kind = (stemMark - 1)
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
                    // Pitched clefs use stemMarkGlyph, which also covers rests.
                    symbol = stemMarkGlyph(chord, clef, forced, forcedUp, stemUp)
                }
                glyphs.add(Glyph(symbol, noteX))
            }
            val layout = ChordLayout()
            layout.chord = chord
            layout.noteheads = glyphs
            layout.fingerings = fingerings
            layout.stringLabels = stringLabels
            layout.labels = labels
            layout.x = x
            val graceNotes = chord.graceNotes
            if (graceNotes != null && graceNotes.size > 0) {
                val count = graceNotes.size
                // grace notes are beamed unless one of them is slashed or a quarter or longer
                var beamed = true
                // A single grace note is never beamed. With more than one, any graceNoteType of 2
                // turns beaming off for all of them, as does any QUARTER, HALF or WHOLE value.
                if (count > 1) {
                    for (grace in graceNotes) {
                        if (grace.graceNoteType == 2) {
                            beamed = false
                        }
                        val graceDuration = grace.noteValue
                        if (graceDuration == NoteType.QUARTER || graceDuration == half || graceDuration == whole) {
                            beamed = false
                        }
                    }
                } else {
                    beamed = false
                }
                val graceLayouts = ArrayList<ChordLayout>()
                // Grace notes stand to the left of x at equal spacing: 7 in compact mode,
                // otherwise 10 times AppSettings.density. The last one is nearest x. Example:
                // three grace notes with spacing 10 sit at x - 30, x - 20 and x - 10.
                val spacing = if (compact) 7.0f else 10.0f * AppSettings.density
                for (index in 0 until graceNotes.size) {
                    // Each grace layout inherits the parent's clef and forced direction. beamed
                    // decides, in layoutGraceNote, whether the grace note draws its own stem and
                    // flag.
                    graceLayouts.add(layoutGraceNote(graceNotes[index], clef, x - (graceNotes.size - index) * spacing, beamed, forced, forcedUp, step))
                }
                layout.children = graceLayouts
            }
            return layout
        }
        // Without notes, no chord, glyphs or x are assigned to the returned layout.
        return ChordLayout()
    }

    /**
     * Lays out a grace chord as one small head with ledgers, an optional stem and flag, and an
     * accidental, all sharing x and the head's y. Under the neutral clef a sounding grace chord is
     * reduced to its first note, drawn on the G clef with a head shape from DrumMap. In every case
     * only the first entry of the drawn list is placed.
     */
    @JvmStatic
    fun layoutGraceNote(chord: Chord, clef: Clef, x: Float, beamed: Boolean, forced: Boolean, forcedUp: Boolean, step: Float): ChordLayout {
        val notes = chord.notes
        var drawn: List<Note> = notes
        val duration = chord.noteValue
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
                // The mapped note sits at DrumMap's line + 8 with no accidental, the same treble
                // placement buildNoteLayout uses for neutral-clef heads.
                val mapped = Note((DrumMap.lineOf(first.pitch.toInt()) + 8).toByte(), none)
                val position = first.pitch
                // Pitches outside 0 to 32 skip the noteheadKinds lookup and keep a NORMAL head.
                // Kind 1 gives X, kind 2 gives TRIANGLE and any other kind keeps NORMAL.
                if (position >= 0 && position < 33) {
                    val shape = DrumMap.noteheadKinds[position.toInt()]
                    if (shape == 1) {
                        head = NoteHead.X
                    } else if (shape == 2) {
                        head = NoteHead.TRIANGLE
                    }
                }
                drawn = Collections.singletonList(mapped)
                layoutClef = treble
            }
            // Rests and WHOLE grace notes get no stem; unlike buildNoteLayout there is no DrumMap
            // test here.
            val hasStem = !chord.isRest() && duration != NoteType.WHOLE
            val stemUp: Boolean
            // Neutral-clef grace notes always stem up. Others follow the forced direction, then
            // chord.fitsClef.
            if (drum) {
                stemUp = true
            } else if (forced) {
                stemUp = forcedUp
            } else {
                stemUp = chord.fitsClef(layoutClef)
            }
            val note = drawn[0]
            // This applies the same clef shift as lineOffset; the head, stem, flag and accidental
            // all share the resulting y.
            var line = note.pitch.toInt()
            if (layoutClef == treble) {
                line += 2
            } else if (layoutClef == Clef.C) {
                line++
            }
            val y = line * step
            val symbol = note.notationGlyph(layoutClef, chord.noteValue, forced, forcedUp, true)
            // The ledger rule matches ledgerLines (odd positions below 10 or above 20) but uses
            // one code for every duration. Example: position 7 gives lines at 7 and 9.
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
            // Beamed grace notes draw no stem or flag here.
            if (!beamed && hasStem) {
                val flagged = chord.isShorterThanQuarter()
                if (layoutClef == neutral) {
                    for (drawnNote in drawn) {
                        val stem = DrumMap.charFor(drawnNote, duration, stemUp)
                        glyphs.add(Glyph(stem, x, 0.0f))
                    }
                    if (flagged) {
                        val flag = DrumMap.charForDuration((ListUtils.fromEnd(drawn, 1) as Note).pitch.toInt(), duration, stemUp)
                        glyphs.add(Glyph(flag, x, 0.0f))
                    }
                } else {
                    // The flag style is the grace note's graceNoteType, so types 2 and 3 take
                    // flagGlyph's fixed pairs and any other type falls through to the duration.
                    val stemCode = if (stemUp) 1402 else 1403
                    glyphs.add(Glyph(stemCode.toChar(), x, y))
                    if (flagged) {
                        val flag = flagGlyph(chord.graceNoteType, duration, stemUp)
                        glyphs.add(Glyph(flag, x, y))
                    }
                }
            }
            // The accidental is placed at the head's x and y. accidentalGlyph is called with true
            // here, while buildNoteLayout calls it with false.
            if (note.accidental != none) {
                val accidental = note.accidentalGlyph(true)
                glyphs.add(Glyph(accidental, x, y))
            }
            val layout = ChordLayout()
            layout.chord = chord
            layout.noteheads = glyphs
            layout.x = x
            return layout
        }
        return ChordLayout()
    }


    /**
     * Rounds to the nearest Int with ties toward positive infinity, so 2.5 gives 3 and -2.5 gives
     * -2. Values beyond the Int range clamp to Int.MAX_VALUE or Int.MIN_VALUE. NaN is rejected
     * with an IllegalArgumentException.
     */
    @JvmStatic
    fun roundFloatToInt(f: Float): Int {
        if (f.isNaN()) {
            throw IllegalArgumentException("Cannot round NaN value.")
        }
        return f.roundToInt()
    }

    /**
     * Stores the owner as a view tag under R.id.view_tree_saved_state_registry_owner, the same key
     * findSavedStateOwner reads. Passing null sets the tag to null for this view.
     */
    @JvmStatic
    fun setSavedStateOwner(view: View, f_: SavedStateRegistryOwner?) {
        view.setTag(R.id.view_tree_saved_state_registry_owner, f_)
    }

    /**
     * With z set, a null bundle still writes a header with size 0, so the field is present;
     * without z nothing is written. A real bundle goes between beginObjectHeader and
     * finishObjectHeader, so its byte length is recorded in front of it.
     */
    @JvmStatic
    fun writeBundle(parcel: Parcel, i: Int, bundle: Bundle?, z: Boolean) {
        if (bundle == null) {
            if (z) writeHeader(parcel, i, 0)
            return
        }
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeBundle(bundle)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    /**
     * Same null handling as writeBundle: a 0-size header when z is set, nothing otherwise, and a
     * length-prefixed payload for a real array.
     */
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

    /**
     * This is a fixed-size field, so the header itself carries size 8 and no placeholder is
     * needed. A null value writes nothing at all.
     */
    @JvmStatic
    fun writeDouble(parcel: Parcel, i: Int, d: Double?) {
        if (d == null) return
        writeHeader(parcel, i, 8)
        parcel.writeDouble(d)
    }

    /**
     * A null binder always writes nothing, since there is no option for an empty header. A real
     * binder is written as a strong binder inside a size-patched header.
     */
    @JvmStatic
    fun writeBinder(parcel: Parcel, i: Int, iBinder: IBinder?) {
        if (iBinder == null) return
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeStrongBinder(iBinder)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    /**
     * A 4-byte field whose size sits in its header; null writes nothing.
     */
    @JvmStatic
    fun writeInteger(parcel: Parcel, i: Int, num: Int?) {
        if (num == null) return
        writeHeader(parcel, i, 4)
        parcel.writeInt(num)
    }

    /**
     * i2 is the flags argument handed to the object's own writeToParcel. Null handling follows z,
     * as in writeBundle.
     */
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

    /**
     * Null handling follows z, as in writeBundle. The string is written between begin and finish,
     * so its byte length is recorded.
     */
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

    /**
     * Same framing for a string array; with z false, a null array writes nothing.
     */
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

    /**
     * There is no z flag here, so a null list always writes nothing.
     */
    @JvmStatic
    fun writeStringList(parcel: Parcel, i: Int, list: List<String>?) {
        if (list == null) return
        val beginObjectHeader = beginObjectHeader(i, parcel)
        parcel.writeStringList(list)
        finishObjectHeader(beginObjectHeader, parcel)
    }

    /**
     * Writes the element count, then for each element either 0 for null or a slot followed by the
     * element's bytes. The slot first receives 1 and is then overwritten with the element's byte
     * length. Example: an element writing 12 bytes leaves 12 in its slot. The whole list is framed
     * by one object header.
     */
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
                parcelable.writeToParcel(parcel, 0)
                val dataPosition3 = parcel.dataPosition()
                // Seeking back to the slot and then to dataPosition3 leaves the write position
                // after the element, so the next element follows directly.
                parcel.setDataPosition(dataPosition)
                parcel.writeInt(dataPosition3 - dataPosition2)
                parcel.setDataPosition(dataPosition3)
            }
        }
        finishObjectHeader(beginObjectHeader, parcel)
    }

    /**
     * The field id fills the low 16 bits and the size the upper 16. Example: id 3 with size 8
     * gives 0x00080003.
     */
    @JvmStatic
    fun writeHeader(parcel: Parcel, i: Int, i2: Int) {
        parcel.writeInt(i or (i2 shl 16))
    }

    /**
     * Writes the id with 0xFFFF in the upper 16 bits, which marks that the size follows as its own
     * int. It then writes a 0 placeholder for that size and returns the position just after the
     * placeholder. Example: starting at 100, the header goes at 100 and the placeholder at 104,
     * and 108 is returned.
     */
    @JvmStatic
    fun beginObjectHeader(i: Int, parcel: Parcel): Int {
        parcel.writeInt(i or -65536)
        parcel.writeInt(0)
        return parcel.dataPosition()
    }

    /**
     * i must be the value beginObjectHeader returned. The payload length is written into the
     * placeholder 4 bytes before i, and the position then returns to the end. Example: begin
     * returned 108 and the payload ends at 128, so 20 is written at 104 and writing resumes at
     * 128.
     */
    @JvmStatic
    fun finishObjectHeader(i: Int, parcel: Parcel) {
        val dataPosition = parcel.dataPosition()
        parcel.setDataPosition(i - 4)
        parcel.writeInt(dataPosition - i)
        parcel.setDataPosition(dataPosition)
    }

    /**
     * Each call gives the button its own tap-time list, shared only with its
     * TapTempoTouchListener, which also receives the EditText. The click listener is a
     * NoopClickListener. The optional view, when present, gets a TapTempoHelpListener built from
     * the activity.
     */
    @JvmStatic
    fun setupButtons(p0: Activity, button: Button, editText: EditText, view: View?) {
        val arrayList = ArrayList<Long>()
        button.setOnTouchListener(TapTempoTouchListener(arrayList, editText))
        button.setOnClickListener(NoopClickListener())
        view?.setOnClickListener(TapTempoHelpListener(p0))
    }

    /**
     * Clamps to 0..max. Examples: -3 gives 0, 7 with max 5 gives 5, and 4 stays 4. With a negative
     * max, a negative index gives 0 and any other index gives max.
     */
    @JvmStatic
    fun clampIndex(index: Int, max: Int): Int {
        return when {
            index < 0 -> 0
            index > max -> max
            else -> index
        }
    }

    /**
     * Walks from the view up through parents that are Views and returns the nearest owner stored
     * by setSavedStateOwner, so a tag on the view itself wins over one on an ancestor. The walk
     * ends at the first parent that is not a View and yields null if no tag matched.
     */
    @JvmStatic
    fun findSavedStateOwner(view: View): SavedStateRegistryOwner? {
        return generateSequence(view) { it.parent as? View }
            .mapNotNull { it.getTag(R.id.view_tree_saved_state_registry_owner) as? SavedStateRegistryOwner }
            .firstOrNull()
    }

    /**
     * Delegates to AppCompat's ResourceManagerInternal singleton and passes a null result through
     * unchanged.
     */
    @JvmStatic
    fun getDrawable(context: Context, i: Int): Drawable? {
        return ResourceManagerInternal.get().getDrawable(context, i)
    }

    /**
     * Runs a row pass and then a column pass over a width x height mask, each rows in parallel.
     */
    @JvmStatic
    fun filterMask(mask: BooleanArray, width: Int, height: Int, radius: Int): BooleanArray {
        val size = width * height
        val rowPass = BooleanArray(size)
        val result = BooleanArray(size)
        // IntStream.forEach returns only after every index has run, so the column pass below reads
        // a complete rowPass. rowPass and result both hold width * height entries, and a width or
        // height of 0 gives empty arrays with no rows to process.
        IntStream.range(0, height).parallel().forEach(ImageFilterTask(width, mask, radius, rowPass, 3))
        IntStream.range(0, height).parallel().forEach(BlurTask(radius, height, width, rowPass, result, 2))
        return result
    }
}
