/*
 * Chooses, for each pitched note of a staff, one numbered slot from 1 to fretCount of the
 * instrument's tuning table, and stores the result as a RangeState per Note. The constructor does
 * all the work in a fixed order. It groups notes into Sections keyed by sub-tick position,
 * enumerates each Section's assignments of distinct slots in assignFrets, and runs a Viterbi pass
 * capped at six states to pick the cheapest sequence. It then writes the winners into fingerings
 * and copies fingerings onto notes that continue a slur. fretCost is the shared measure
 * throughout, and noteFrets keeps each collected note's computed pitch.
 */
package app.model;

import music.Localization;
import v4.TextBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public final class FingeringSolver {

    /**
     * Note to RangeState results, filled only in step 4 and the slur pass; stays empty when the
     * tuning table is missing or no notes were collected.
     */
    public final IdentityHashMap fingerings = new IdentityHashMap();
    /**
     * Note to the computed pitch (SlotState.start) from addCandidates, used by canReachFret and to
     * match notes across slurs.
     */
    public final IdentityHashMap noteFrets;
    public final Staff track;
    /**
     * Tuning pitches indexed from the end: slot f reads stringOffsets[fretCount - f].
     */
    public final int[] stringOffsets;
    /**
     * Holds getStringCount for the instrument and bounds every slot number, which runs
     * 1..fretCount.
     */
    public final int fretCount;
    public final int semitoneOffset;
    public final boolean isBanjo;

    public FingeringSolver(Staff context) {
        noteFrets = new IdentityHashMap();
        track = context;
        stringOffsets = InstrumentTables.getTuningPitches(context.instrument, context.tuning);
        fretCount = InstrumentTables.getStringCount(context.instrument);
        semitoneOffset = context.semitones;
        isBanjo = context.instrument == Instrument.BANJO;
        // Rastrear tick lógico de cada nota
        long tick = 0;
        // Without a tuning table nothing is computed, so getFingering returns null for every note.
        if (stringOffsets == null || fretCount <= 0)
            return;

        // 1. Recolecta las notas agrupadas por posición
        TreeMap sections = new TreeMap();
        for (Measure bar : (List<Measure>) context.bars) {
            Mood staffType = bar.staffType;
            long measureEnd = tick;
            // Voice 1 reads bar.notes and voice 2 bar.auxNotes; each voice restarts at the bar's
            // start tick.
            for (int voice = 1; voice <= 2; voice++) {
                List voices;
                if (voice == 2)
                    voices = bar.auxNotes;
                else
                    voices = bar.notes;
                if (voices == null)
                    continue;
                long voiceTick = tick;
                for (Iterator iterator = voices.iterator(); iterator.hasNext();) {
                    Chord next = (Chord) iterator.next();
                    if (!next.isRest()) {
                        // Grace notes occupy the sub-ticks just before the main note's slot.
                        List graceNotes = next.graceNotes;
                        int graceCount = (graceNotes == null) ? 0 : graceNotes.size();
                        for (int gi = 0; gi < graceCount; gi++) {
                            // Keys are tick*64+32, so grace notes take the keys just below: with
                            // voiceTick 10 and two graces they get 670 and 671, the main chord
                            // 672, and the TreeMap keeps them in that order. Grace candidates get
                            // duration 0.
                            addCandidates(sections, 64L * voiceTick + 32L - (graceCount - gi), voiceTick, 0,
                                    (Chord) graceNotes.get(gi), next, staffType);
                        }
                        // Chords of both voices at the same tick share one key and so one Section.
                        addCandidates(sections, voiceTick * 64L + 32L, voiceTick, next.getDurationTicks(), next, next,
                                staffType);
                    }
                    voiceTick += (long) next.getDurationTicks();
                }
                // A bar without a time signature advances by its longest voice instead.
                measureEnd = Math.max(measureEnd, voiceTick);
            }

            Duration timeSignature = bar.timeSignature;
            tick += timeSignature != null ? timeSignature.getTicks() : measureEnd - tick;
        }
        ArrayList secList = new ArrayList(sections.values());
        if (secList.isEmpty())
            return;

        // 2. Para cada sección, genera todas las asignaciones posibles (backtracking)
        for (int si = 0, ns = secList.size(); si < ns;) {
            Section sec = (Section) secList.get(si);
            HashSet taken = new HashSet();

            // Forzar los strings marcados en la nota
            ArrayList clips = sec.clips;
            // Slot requests come first: a positive integer in the note's comment pins the slot,
            // otherwise owner.staff does. Each slot is pinned at most once per Section.
            for (int ci = 0, nc = clips.size(); ci < nc;) {
                SlotState ce = (SlotState) clips.get(ci);
                ci++;
                String label = ce.owner.comment;
                int cap;
                if (label != null && !label.isEmpty()) {
                    try {
                        cap = Integer.parseInt(label.trim());
                    } catch (NumberFormatException e) {
                        cap = 0;
                    }
                } else {
                    cap = 0;
                }
                if (cap > 0) {
                    // A requested slot is pinned only when the pitch is playable there and no
                    // other note took it; the flag inverted marks a comment pin.
                    int fClamp = fretCost(ce.start, cap);
                    if (fClamp >= 0 && !taken.contains(Integer.valueOf(cap))) {
                        ce.end = cap;
                        ce.inverted = true;
                        taken.add(Integer.valueOf(cap));
                        continue;
                    } else {
                        // An unusable or duplicate comment request only sets visible, which later
                        // shows as a trailing "?" in label; the note then gets no pin at all.
                        ce.visible = true;
                        continue;
                    }
                }

                int defMarcado = ce.owner.staff;
                // The staff default is tried only when the comment gave no positive number.
                if (defMarcado > 0 && fretCost(ce.start, defMarcado) >= 0 && !taken.contains(Integer.valueOf(defMarcado))) {
                    ce.end = defMarcado;
                    taken.add(Integer.valueOf(defMarcado));
                }
            }

            ArrayList clipSets = sec.clips;
            ArrayList markers = sec.markers;
            int m = clipSets.size();
            Integer[] order = new Integer[m];
            for (int oi = 0; oi < m; oi++)
                order[oi] = Integer.valueOf(oi);
            // Visiting order of the clips during backtracking is set by SlotComparator; order[k]
            // is an index into sec.clips.
            Arrays.sort(order, new SlotComparator(sec, 1));
            int[] assign = new int[m];
            boolean[] used = new boolean[fretCount + 1];
            // Starts with minF at MAX_VALUE and maxF at MIN_VALUE so the first non-zero cost sets
            // both bounds.
            assignFrets(sec, order, 0, assign, used, Integer.MAX_VALUE, Integer.MIN_VALUE);

            // Fallback: si no se generó ninguna solución, usar el string marcado o el más barato aún libre
            if (markers.isEmpty()) {
                int[] fb = new int[m];
                boolean[] takenFret = new boolean[fretCount + 1];
                for (int i = 0, n = clipSets.size(); i < n; i++) {
                    SlotState ce = (SlotState) clipSets.get(i);
                    int assigned = ce.end;
                    // Pinned slots are reserved first so greedy picks never collide with them.
                    if (assigned > 0)
                        takenFret[assigned] = true;
                }
                for (int oi = 0; oi < m; oi++) {
                    Integer key = order[oi];
                    SlotState ce = (SlotState) clipSets.get(key);
                    int marcado = ce.end;
                    if (marcado > 0) {
                        fb[key] = marcado;
                        continue;
                    }
                    int best = Integer.MAX_VALUE, bestFret = 0;
                    for (int f = 1; f <= fretCount; f++) {
                        if (takenFret[f])
                            continue;
                        int c = fretCost(ce.start, f);
                        if (c < 0)
                            continue;
                        if (c < best) {
                            best = c;
                            bestFret = f;
                        }
                    }
                    // bestFret stays 0 when no free slot can play the pitch, leaving that note
                    // unassigned.
                    fb[key] = bestFret;
                    if (bestFret > 0)
                        takenFret[bestFret] = true;
                }
                markers.add(fb);
            }

            si++;
        }
        // 3. Viterbi: elige la secuencia de asignaciones de menor coste
        ArrayList states = new ArrayList();
        Link root = new Link();
        // A count of -1 means no hand position is known, so the first non-open assignment pays no
        // movement cost.
        root.count = -1; // no previous position yet
        states.add(root);

        long lastEnd = Long.MIN_VALUE;
        // A Section starting 960 or more ticks after the previous one ends counts as a big gap.
        long maxGap = 480 * 2;
        for (int si = 0, ns = secList.size(); si < ns;) {
            Section sec = (Section) secList.get(si);
            boolean bigGap = (lastEnd != Long.MIN_VALUE) && (sec.start - lastEnd >= maxGap);
            ArrayList next = new ArrayList();
            for (int ps = 0, pc = states.size(); ps < pc;) {
                Link prev = (Link) states.get(ps);
                for (int ai = 0, as = sec.markers.size(); ai < as;) {
                    int[] assign = (int[]) sec.markers.get(ai);

                    // Zero-cost entries are counted as open; only non-zero costs feed the sum and
                    // the min/max span.
                    int maxF = Integer.MIN_VALUE, sumF = 0, cnt = 0;
                    int minF = Integer.MAX_VALUE;
                    for (int i = 0; i < assign.length; i++) {
                        if (assign[i] > 0) {
                            int cost = fretCost(((SlotState) sec.clips.get(i)).start, assign[i]);
                            if (cost >= 0)
                                if (cost == 0)
                                    cnt++;
                                else {
                                    sumF += cost;
                                    minF = Math.min(minF, cost);
                                    maxF = Math.max(maxF, cost);
                                }
                        }
                    }
                    boolean isPick = (minF == Integer.MAX_VALUE);
                    // Example: costs {0,3,5} give sum 8, span 2 times 2.5, minus 1.5 for the open
                    // entry, so w = 11.5.
                    double w = sumF * 1.0 + (isPick ? 0 : (maxF - minF) * 2.5) - cnt * 1.5;
                    if (isPick)
                        minF = prev.count; // open strings only: keep the previous position
                    if (!isPick && prev.count >= 0) {
                        int dist = Math.abs(minF - prev.count);
                        double alpha = 3.0;
                        // Movement is weighted 3 per unit, halved after an all-open state or a big
                        // gap; with minF 3 after count 7, w grows by 3*4 = 12.
                        if (prev.flag || bigGap)
                            alpha /= 2.0;
                        w += alpha * dist;
                    }
                    Link nxt = new Link();
                    nxt.count = minF;
                    nxt.flag = isPick;
                    nxt.weight = prev.weight + w;
                    nxt.parent = prev;
                    nxt.indices = assign;
                    nxt.owner = sec;
                    next.add(nxt);

                    ai++;
                }
                ps++;
            }

            // Keep the lowest weight per (count, flag) state
            TreeMap bestByKey = new TreeMap();
            for (int ni = 0, nn = next.size(); ni < nn;) {
                Link l = (Link) next.get(ni);
                // States are merged on (position, all-open flag): key 7*2+1 = 15 for position 7
                // all-open; keys can be negative after the root's -1.
                int key = l.count * 2 + (l.flag ? 1 : 0);
                Link cur = (Link) bestByKey.get(key);
                if (cur == null || l.weight < cur.weight)
                    bestByKey.put(key, l);
                ni++;
            }
            states = new ArrayList(bestByKey.values());

            states.sort(new ModelComparator(9));
            int width = 6;
            // Beam width: only the first six states after sorting by ModelComparator survive to
            // the next Section.
            if (states.size() > width)
                states = new ArrayList(states.subList(0, width));
            lastEnd = sec.end;
            si++;
        }
        Link best = null;
        for (int bi = 0, bn = states.size(); bi < bn;) {
            Link l = (Link) states.get(bi);
            // Ties in weight go to the lower position.
            if (best == null || l.weight < best.weight || (l.weight == best.weight && l.count < best.count))
                best = l;
            bi++;
        }

        // 4. Aplica resultados
        for (; best != null && best.owner != null; best = best.parent) {
            Section s = best.owner;
            int[] assign = best.indices;
            for (int i = 0; i < assign.length; i++) {
                SlotState ce = (SlotState) s.clips.get(i);
                RangeState rs = new RangeState();
                if (assign[i] > 0) {
                    rs.min = assign[i];
                    // max holds the cost from fretCost for that slot, min the slot itself.
                    rs.max = fretCost(ce.start, assign[i]);
                    if (ce.inverted) {
                        int myEnd = ce.end;
                        int myVal = assign[i];
                    }
                    // Carries the visible flag, set when a comment request could not be honoured.
                    rs.enabled = ce.visible;
                }
                else {
                    // Unassigned notes get min = fretCount and inverted, which label renders as
                    // "?".
                    rs.min = fretCount;
                    rs.inverted = true;
                }
                fingerings.put(ce.owner, rs);
            }
        }

        /* Tied notes get the same fingering as the note they are attached to. */
        IdentityHashMap crds = noteFrets;
        for (int voice = 1; voice <= 2; voice++) {
            // previous carries across bar lines and is updated for rests too, so a rest between
            // chords breaks the match.
            Chord previous = null;
            for (Measure b : (List<Measure>) context.bars) {
                List voiceNotes;
                if (voice == 2)
                    voiceNotes = b.auxNotes;
                else
                    voiceNotes = b.notes;
                if (voiceNotes == null)
                    continue;
                for (Chord c : (List<Chord>) voiceNotes) {
                    // A chord continues the previous one when it is marked slurred, or when the
                    // previous starts a slur and this one ends it.
                    if (!c.isRest() && (c.slurred || previous != null && previous.slur == SlurType.SLUR_START
                            && c.slur == SlurType.SLUR_END) && previous != null && !previous.isRest()) {
                        ArrayList list = c.notes;
                        for (int j = 0, nj = list.size(); j < nj;) {
                            Note nh = (Note) list.get(j);
                            j++;
                            RangeState settings = (RangeState) fingerings.get(nh);
                            Integer fret = (Integer) crds.get(nh);
                            if (settings != null && fret != null) {
                                ArrayList notes = previous.notes;
                                for (int k = 0, nk = notes.size(); k < nk;) {
                                    Note palm = (Note) notes.get(k);
                                    k++;
                                    RangeState fingers = (RangeState) fingerings.get(palm);
                                    Integer fingersPos = (Integer) crds.get(palm);
                                    if (fingers == null)
                                        continue;
                                    // Notes are paired by equal computed pitch; unassigned notes
                                    // in the previous chord are not used as a source.
                                    if (fingers.inverted || fingersPos == null || !fingersPos.equals(fret))
                                        continue;
                                    settings.min = fingers.min;
                                    settings.max = fingers.max;
                                    settings.inverted = false;
                                    // Locked copies are drawn in parentheses by label.
                                    settings.locked = true;
                                    break;
                                }
                            }
                        }
                    }
                    previous = c;
                }
            }
        }
    }

    public static float spacing(float unit, float margin, float width, int lines, int style) {
        if (style == 3) {
            return Math.max(0.0F, unit * 2.0F
                    + (3.5F * unit + (6.8999996F * unit + ((lines - 1) * 3 * unit + (width - 8.0F * unit) / 2.0F)))
                    - width);
        }
        return ((lines - 1) * 3 + 2) * unit + margin * 4.0F;
    }

    /**
     * Precedence: unassigned, X head, diamond head, ghost head or locked, then enabled; only the
     * first match is used.
     */
    public static String label(Chord next, RangeState lfSettings) {
        if (lfSettings.inverted) {
            return "?";
        }
        else {
            NoteHead nh = next == null ? NoteHead.NORMAL : next.noteHead;
            if (nh == NoteHead.X) {
                return "x";
            } else if (nh == NoteHead.DIAMOND) {
                return TextBuilder.appendAll(new StringBuilder("<"), lfSettings.max, ">");
            } else if (nh == NoteHead.GHOST || lfSettings.locked)
                return TextBuilder.appendAll(new StringBuilder("("), lfSettings.max, ")");
            else
                return lfSettings.enabled ? TextBuilder.appendAll(new StringBuilder(), lfSettings.max, "?")
                        : String.valueOf(lfSettings.max);
        }
    }

    /*
     * Agrupa por tick
     */
    public final void addCandidates(TreeMap sections, long key, long tick, int dur, Chord list, Chord locationOwner,
            Mood mood) {
        // Adds one candidate per pitched note to the Section at key, creating it or widening its
        // end to the latest tick+dur.
        ArrayList notes = list.notes;
        if (notes == null || notes.isEmpty())
            return;
        Section seccion = (Section) sections.get(key);
        if (seccion == null) {
            seccion = new Section();
            seccion.start = tick;
            seccion.end = tick + dur;
            sections.put(key, seccion);
        } else
            seccion.end = Math.max(seccion.end, tick + dur);
        for (int i = 0, n = notes.size(); i < n;) {
            Note note = (Note) notes.get(i);
            i++;
            // Notes with this pitch value get no SlotState and no entry in noteFrets.
            if (note.pitch == 50)
                continue;
            SlotState ce = new SlotState();
            ce.owner = note;
            int pitch = note.midiPitch(mood);
            Accidental accidental = note.accidental;
            // Without a written accidental the implied one is looked up from the chord, then from
            // the measure's key signature.
            if (accidental == Accidental.NONE) {
                Accidental implied = Localization.findAccidental(note.pitch, locationOwner);
                if (implied == Accidental.NONE) {
                    Measure measure = locationOwner.bar;
                    if (measure != null)
                        implied = Localization.accidentalForDegree(note.pitch, measure.getAccidentals());
                }
                // Semitone shift of the implied accidental
                int ordinal = implied.ordinal();
                int pitchOffset = 1;
                // Ordinal mapping: 0 gives +1, 1 gives -1, 4 gives -2, 5 gives +2, any other 0.
                if (ordinal != 0)
                    pitchOffset = ordinal != 1 ? ordinal != 4 ? ordinal != 5 ? 0 : 2 : -2 : -1;
                pitch += pitchOffset;
            }
            Staff owner = track;
            int transposed = pitch + owner.transposition;
            int shifted = list.octaveSign.semitones() + transposed;
            // The final pitch adds staff transposition, the chord's octave sign and the
            // instrument's octave shift; it is compared against the tuning in fretCost.
            ce.start = InstrumentTables.getOctaveShift(owner.instrument) + shifted;
            seccion.clips.add(ce);
            noteFrets.put(note, Integer.valueOf(ce.start));
        }

    }

    /**
     * False for notes never collected (rests, skipped pitch values) or when fretCost rejects the
     * slot.
     */
    public final boolean canReachFret(int fret, Note lhost) {
        Integer r = (Integer) noteFrets.get(lhost);
        return r != null && fretCost(r, fret) >= 0;
    }

    /*
     * Backtracking
     */
    public final void assignFrets(Section s, Integer[] order, int idx, int[] assign, boolean[] usedFrets, int minF,
            int maxF) {
        // Leaf: every clip has a distinct slot, so a copy of assign is recorded because the array
        // is reused and reset while unwinding.
        if (idx == order.length) {
            s.markers.add((int[]) assign.clone());
            return;
        }
        SlotState ce = (SlotState) s.clips.get(order[idx]);
        int assignedFret = ce.end;
        // A pinned clip tries only its pinned slot, an unpinned clip tries 1..fretCount.
        int from = assignedFret > 0 ? assignedFret : 1, to = assignedFret <= 0 ? fretCount : assignedFret;
        for (int f = from; f <= to; f++) {
            if (usedFrets[f])
                continue;

            int cost = fretCost(ce.start, f);
            if (cost < 0) continue;
            int nMin = minF, nMax = maxF;
            // Open (zero-cost) choices never widen the span; others are dropped when the span
            // exceeds 4, e.g. costs 2 and 7 give 5 and are pruned.
            if (cost > 0) {
                nMin = Math.min(minF, cost);
                nMax = Math.max(maxF, cost);
                if ((nMax - nMin) > 4)
                    continue;
            }
            usedFrets[f] = true;
            assign[order[idx].intValue()] = f;
            assignFrets(s, order, idx + 1, assign, usedFrets, nMin, nMax);
            // Undoes the choice so sibling branches see assign and usedFrets unchanged.
            assign[order[idx].intValue()] = 0;
            usedFrets[f] = false;
        }
    }

    /**
     * Returns the semitone distance above the slot's tuning pitch, or -1 when the slot is out of
     * range, the pitch is below the tuning or the result exceeds 22. Example: pitch 64 on a tuning
     * of 59 with semitoneOffset 0 gives 5.
     */
    public final int fretCost(int pitch, int fret) {
        if (fret < 1 || fret > fretCount) return -1;
        int c = pitch - stringOffsets[fretCount - fret] - semitoneOffset;
        if (c < 0) return -1;
        // On banjo, slot 5 adds 5 to any non-zero cost, so c = 2 becomes 7.
        if (isBanjo && fret == 5 && c > 0) c += 5;
        return c > 22 ? -1 : c;
    }

    public final RangeState getFingering(Note host) {
        return (RangeState) fingerings.get(host);
    }
}
