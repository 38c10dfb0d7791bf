/*
 * Selects one of many orderings by the kind number, so a single Comparator class can sort notes,
 * clips, MIDI messages, tracks, spans, drum keys, arrays and chord symbols. Each branch casts both
 * arguments to the type it expects, so passing any other type throws ClassCastException. Most
 * branches sort ascending by one time or position field and break ties with a second field. Some
 * sort descending by rank or amplitude. Kind 14 has no branch of its own and falls through to the
 * chord-symbol ordering.
 */
package app.model

import app.loops.ChannelTrack
import app.notes.AnalysisState
import app.notes.MidiEvent
import app.notes.Note
import app.notes.PeakNote
import java.util.Comparator

class ModelComparator(private val kind: Int) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        when (kind) {
            0 -> return (a as NoteEvent).tick.compareTo((b as NoteEvent).tick)
            1 -> return (a as AudioClip).start.compareTo((b as AudioClip).start)
            2 -> return (a as TimedValue).duration.compareTo((b as TimedValue).duration)
            3 -> return (a as NoteEvent).tick.compareTo((b as NoteEvent).tick)
            // Tick comes first, and pitch breaks ties so notes at the same tick sort from low to
            // high.
            4 -> { val na = a as NoteEvent; val nb = b as NoteEvent; return if (na.tick != nb.tick) na.tick.compareTo(nb.tick) else na.pitch.compareTo(nb.pitch) }
            5 -> { val na = a as NoteEvent; val nb = b as NoteEvent; return if (na.tick != nb.tick) na.tick.compareTo(nb.tick) else na.pitch.compareTo(nb.pitch) }
            6 -> return (a as MidiMessage).tick.compareTo((b as MidiMessage).tick)
            7 -> return (a as NoteEvent).tick.compareTo((b as NoteEvent).tick)
            8 -> return (a as Clip).start.compareTo((b as Clip).start)
            // Ties on weight fall back to count, and both compare ascending.
            9 -> return (a as Link).weight.compareTo((b as Link).weight).let { if (it == 0) (a as Link).count.compareTo((b as Link).count) else it }
            10 -> {
                val ta = a as ChannelTrack; val tb = b as ChannelTrack
                val ea = ta.track; val eb = tb.track
                // Each event is cast to NoteEvent. A track with no events gets Int.MAX_VALUE as
                // its start, so it sorts after a track whose earliest tick is 480.
                val sa = if (ea.events.isEmpty()) Int.MAX_VALUE else ea.events.minOf { (it as NoteEvent).tick }
                val sb = if (eb.events.isEmpty()) Int.MAX_VALUE else eb.events.minOf { (it as NoteEvent).tick }
                // Equal earliest ticks, including two empty tracks, fall back to channel order.
                return if (sa != sb) sa.compareTo(sb) else ta.channel.compareTo(tb.channel)
            }
            11 -> {
                // Orders by span length (second - first)
                val ca = a as Pair<Int, Int>; val cb = b as Pair<Int, Int>
                // Subtracting the lengths gives the sign directly. Span (2,10) against (0,5)
                // yields 8 - 5 = 3, so the longer span sorts later.
                return (ca.second - ca.first) - (cb.second - cb.first)
            }
            12 -> {
                // Higher rank first, then higher key
                val ka = a as Int; val kb = b as Int
                val pa = DrumMap.iconRank(DrumMap.iconTypeOf(ka))
                val pb = DrumMap.iconRank(DrumMap.iconTypeOf(kb))
                // Both comparisons are reversed. Rank 3 against rank 1 returns a negative value,
                // so rank 3 sorts first; with equal ranks, key 40 sorts before key 36.
                return if (pa != pb) pb.compareTo(pa) else kb.compareTo(ka)
            }
            13 -> {
                val ra = a as FloatArray; val rb = b as FloatArray
                // Only element 0 is compared, so later elements never affect the order, and an
                // empty array throws.
                return ra[0].compareTo(rb[0])
            }
            15 -> {
                val ba = a as ByteArray; val bb = b as ByteArray
                // Shorter arrays sort first whatever their content. Arrays of equal length compare
                // bytes as signed values, so a byte of -1 sorts before a byte of 1.
                if (ba.size != bb.size) return ba.size - bb.size
                for (i in ba.indices) if (ba[i] != bb[i]) return ba[i] - bb[i]
                return 0
            }
            16 -> {
                val pa = a as PeakNote; val pb = b as PeakNote
                // Swapping the arguments gives descending amplitude, so the loudest peak comes
                // first.
                return pb.meanAmplitude.compareTo(pa.meanAmplitude)
            }
            17 -> {
                val ra = a as AnalysisState; val rb = b as AnalysisState
                return ra.level.compareTo(rb.level)
            }
            18 -> {
                val pa = a as PeakNote; val pb = b as PeakNote
                return if (pa.startSample != pb.startSample) pa.startSample.compareTo(pb.startSample) else pa.pitch.compareTo(pb.pitch)
            }
            19 -> {
                val pa = a as PeakNote; val pb = b as PeakNote
                // This is the reverse key order of kind 18: pitch decides first, and start sample
                // only breaks ties.
                return if (pa.pitch != pb.pitch) pa.pitch.compareTo(pb.pitch) else pa.startSample.compareTo(pb.startSample)
            }
            20 -> {
                val na = a as Note; val nb = b as Note
                return if (na.tick != nb.tick) na.tick.compareTo(nb.tick) else na.pitch.compareTo(nb.pitch)
            }
            21 -> {
                val pa = a as PeakNote; val pb = b as PeakNote
                return pa.startSeconds.compareTo(pb.startSeconds)
            }
            22 -> {
                val ma = a as MidiEvent; val mb = b as MidiEvent
                if (ma.tick != mb.tick) return ma.tick.compareTo(mb.tick)
                // At the same tick a note-off sorts before a note-on. An on against an off returns
                // 1, which places the on later.
                if (ma.isNoteOn != mb.isNoteOn) return if (ma.isNoteOn) 1 else -1
                return 0
            }
            23 -> {
                // Group ascending, then higher rank first, then ascending key
                val ka = a as Int; val kb = b as Int
                val pa = DrumMap.groupOf(ka); val pb = DrumMap.groupOf(kb)
                if (pa != pb) return pa.compareTo(pb)
                val dpa = DrumMap.iconRank(DrumMap.iconTypeOf(ka)); val dpb = DrumMap.iconRank(DrumMap.iconTypeOf(kb))
                return if (dpa != dpb) dpb.compareTo(dpa) else ka.compareTo(kb)
            }
            24 -> return (a as NoteEvent).tick.compareTo((b as NoteEvent).tick)
            25 -> {
                // Higher rank first
                val ka = a as Int; val kb = b as Int
                val pa = DrumMap.iconRank(DrumMap.iconTypeOf(ka))
                val pb = DrumMap.iconRank(DrumMap.iconTypeOf(kb))
                // Equal ranks return 0, so keys of the same rank keep their input order under a
                // stable sort.
                return pb.compareTo(pa)
            }
            26 -> return (a as TimedValue).duration.compareTo((b as TimedValue).duration)
            // Kind 27 and the fallback below use the same halfBeatIndex ordering.
            27 -> return (a as ChordSymbol).halfBeatIndex.compareTo((b as ChordSymbol).halfBeatIndex)
            else -> return (a as ChordSymbol).halfBeatIndex.compareTo((b as ChordSymbol).halfBeatIndex)
        }
    }
}
