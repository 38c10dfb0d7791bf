/*
 * Orders values in one of several ways, chosen by the integer kind given at construction, as a raw
 * Comparator. compare dispatches through a chain of nested switches that all test the same kind,
 * so the outcome is that of one flat lookup. Integer kinds order Integers ascending. Other kinds
 * compare a field of the objects: the start of timed items, beam groups and chord options; note
 * pitch; lane index; label left edge; key signature index; or string text. Any kind without a case
 * orders TextStyle values by height.
 */
package app.ads;


import app.layout.BeamGroup;
import app.dialog.TextLabel;
import app.export.PixelData;
import app.export.TextStyle;
import app.export.TimedItem;
import app.model.ChordSymbol;
import app.model.KeySignature;
import app.model.Lane;
import app.model.Note;
import music.Localization;
import app.ui3.ChordOption;

import java.util.Comparator;
import java.util.List;

/**
 * Compares two values in the way selected by {@code kind}.
 */
public final class ComparatorByKind implements Comparator {

    /**
     * Set once and read on every compare call to pick a branch. Values with no case, such as 0, 1,
     * 7 or 19 to 23, fall through to the TextStyle ordering at the end.
     */
    public final int kind;

    /**
     * Any int is accepted without a range check, so an unknown kind only shows up when compare is
     * given values that are not TextStyle.
     */
    public ComparatorByKind(int kind) {
        this.kind = kind;
    }

    /**
     * The arguments are cast to the type the kind expects, so a value of another type throws
     * ClassCastException. For the Integer kinds, a null argument throws NullPointerException when
     * it is unboxed.
     */
    @Override
    public final int compare(Object o1, Object o2) {
        // Every nested switch below tests this same kind and no case appears twice, so the first
        // level that matches gives the result. A default only passes control one level deeper, and
        // several levels have no case at all.
        switch (this.kind) {
            // Kinds 17, 27, 9, 11 and 12 all order Integers ascending by returning their
            // difference: 3 and 7 give -4, so 3 sorts first.
            case 17:
                Integer ia = (Integer) o1;
                // The raw difference is returned rather than -1, 0 or 1; callers of a Comparator
                // rely only on its sign.
                return ia - (Integer) o2;
            default:
                switch (this.kind) {
                    // Same Integer ordering as kind 17.
                    case 27:
                        Integer id1 = (Integer) o1;
                        return id1 - (Integer) o2;
                    default:
                        // This switch holds only a default, so every kind that reaches it goes on
                        // to the next test.
                        switch (this.kind) {
                            default:
                                switch (this.kind) {
                                    // Same Integer ordering as kind 17.
                                    case 9:
                                        Integer ic = (Integer) o1;
                                        return ic - (Integer) o2;
                                    default:
                                        switch (this.kind) {
                                            // Same Integer ordering as kind 17.
                                            case 11:
                                                Integer d1 = (Integer) o1;
                                                return d1 - (Integer) o2;
                                            default:
                                                switch (this.kind) {
                                                    // Same Integer ordering as kind 17.
                                                    case 12:
                                                        Integer ia2 = (Integer) o1;
                                                        return ia2 - (Integer) o2;
                                                    default:
                                                        switch (this.kind) {
                                                            // Kind 24 orders TimedItem values by start,
                                                            // ascending, as a raw difference: starts 10 and 4
                                                            // give 6, so the item starting at 4 comes first, and
                                                            // equal starts give 0.
                                                            case 24:
                                                                TimedItem itemA = (TimedItem) o1;
                                                                TimedItem itemB = (TimedItem) o2;
                                                                return itemA.start - itemB.start;
                                                            default:

                                                                switch (this.kind) {
                                                                    // Kind 3 orders BeamGroup values the same way, by
                                                                    // start ascending, as a raw difference.
                                                                    case 3:
                                                                        BeamGroup beamA = (BeamGroup) o1;
                                                                        BeamGroup beamB = (BeamGroup) o2;
                                                                        return beamA.start - beamB.start;
                                                                    default:
                                                                        switch (this.kind) {
                                                                            case 8:
                                                                                // Kind 8 orders by start, ascending. Only the
                                                                                // sign of the difference is returned. A NaN
                                                                                // start makes the difference NaN, so it compares
                                                                                // equal to everything.
                                                                                ChordOption oi1 = (ChordOption) o1;
                                                                                ChordOption oi2 = (ChordOption) o2;
                                                                                float si1 = oi1.start;
                                                                                float si2 = oi2.start;
                                                                                // For starts 2.5f and 1.0f the delta is 1.5f and the
                                                                                // result is 1; -0.0f against 0.0f gives a zero delta
                                                                                // and so 0.
                                                                                float delta = si1 - si2;
                                                                                return delta < 0f ? -1 : (delta > 0f ? 1 : 0);
                                                                            default:
                                                                                // diff is declared outside the next switch so that
                                                                                // kinds 10 and 14 can both assign it.
                                                                                float diff;
                                                                                switch (this.kind) {
                                                                                    // Kind 10 applies the same sign-of-difference rule
                                                                                    // as kind 8, so it too treats a NaN start as equal
                                                                                    // to any other and -0.0f as equal to 0.0f.
                                                                                    case 10:
                                                                                        ChordOption oi3 = (ChordOption) o1;
                                                                                        ChordOption oi4 = (ChordOption) o2;
                                                                                        float si3 = oi3.start;
                                                                                        float si4 = oi4.start;
                                                                                        diff = si3 - si4;
                                                                                        return diff < 0f ? -1 : (diff > 0f ? 1 : 0);
                                                                                    default:
                                                                                        switch (this.kind) {
                                                                                            // Kind 14 gives the same ascending order but
                                                                                            // subtracts the starts as doubles and narrows the
                                                                                            // difference to float before testing its sign:
                                                                                            // starts 1.0f and 3.5f give -2.5, and so -1.
                                                                                            case 14:
                                                                                                ChordOption oi5 = (ChordOption) o1;
                                                                                                ChordOption oi6 = (ChordOption) o2;
                                                                                                double di1 = oi5.start;
                                                                                                double di2 = oi6.start;
                                                                                                diff = (float)(di1 - di2);
                                                                                                return diff < 0d ? -1 : (diff > 0d ? 1 : 0);
                                                                                            default:

                                                                                                switch (this.kind) {
                                                                                                    // Kind 5 compares strings ignoring case: "apple"
                                                                                                    // against "Banana" compares 'a' with 'b' and returns
                                                                                                    // a negative value, so "apple" sorts first.
                                                                                                    case 5:
                                                                                                        String cat1 = (String) o1;
                                                                                                        String cat2 = (String) o2;
                                                                                                        return cat1.compareToIgnoreCase(cat2);
                                                                                                    default:
                                                                                                        switch (this.kind) {
                                                                                                            // Kind 6 compares raw char values, where every
                                                                                                            // uppercase ASCII letter is below every lowercase
                                                                                                            // one: "apple" against "Banana" returns 97 - 66 =
                                                                                                            // 31, so "Banana" sorts first.
                                                                                                            case 6:
                                                                                                                String cat3 = (String) o1;
                                                                                                                String cat4 = (String) o2;
                                                                                                                return cat3.compareTo(cat4);
                                                                                                            default:
                                                                                                                switch (this.kind) {
                                                                                                                    // Kinds 15, 26, 16 and 4 order Note values by pitch,
                                                                                                                    // ascending, as a raw difference: pitches 60 and 64
                                                                                                                    // give -4.
                                                                                                                    case 15:
                                                                                                                        Note noteA = (Note) o1;
                                                                                                                        Note noteB = (Note) o2;
                                                                                                                        return noteA.pitch - noteB.pitch;
                                                                                                                    default:
                                                                                                                        switch (this.kind) {
                                                                                                                            // Same pitch ordering as kind 15.
                                                                                                                            case 26:
                                                                                                                                Note op1 = (Note) o1;
                                                                                                                                Note op2 = (Note) o2;
                                                                                                                                return op1.pitch - op2.pitch;
                                                                                                                            default:
                                                                                                                                // Another pass-through switch with only a default.
                                                                                                                                switch (this.kind) {
                                                                                                                                    default:
                                                                                                                                        switch (this.kind) {
                                                                                                                                            // Kind 25 orders TimedItem values by end first: ends
                                                                                                                                            // 12 and 8 return 4, so the item ending at 8 comes
                                                                                                                                            // first. Only items with equal ends reach the data
                                                                                                                                            // checks below.
                                                                                                                                            case 25:
                                                                                                                                                TimedItem itemC = (TimedItem) o1;
                                                                                                                                                TimedItem itemD = (TimedItem) o2;
                                                                                                                                                if (itemC.end != itemD.end) {
                                                                                                                                                    return itemC.end - itemD.end;
                                                                                                                                                }
                                                                                                                                                // When ends are equal, items without PixelData sort
                                                                                                                                                // before items with it and count as equal to each
                                                                                                                                                // other.
                                                                                                                                                if (!(itemC.data instanceof PixelData)) {
                                                                                                                                                    // An itemC without PixelData, including one whose
                                                                                                                                                    // data is null, sorts before an itemD that has
                                                                                                                                                    // PixelData and ties with one that also lacks it.
                                                                                                                                                    return itemD.data instanceof PixelData ? -1 : 0;
                                                                                                                                                }
                                                                                                                                                // itemD's data is read once into a local and reused
                                                                                                                                                // for both the instanceof test and the cast below.
                                                                                                                                                Object data = itemD.data;
                                                                                                                                                // Here itemC carries PixelData and itemD does not,
                                                                                                                                                // so itemC sorts after itemD, mirroring the -1
                                                                                                                                                // above.
                                                                                                                                                if (!(data instanceof PixelData)) {
                                                                                                                                                    return 1;
                                                                                                                                                }
                                                                                                                                                // Both carry PixelData, so the visible flags decide,
                                                                                                                                                // as 1 or 0: visible against hidden gives 1 - 0 = 1,
                                                                                                                                                // which puts hidden items first, and two items with
                                                                                                                                                // the same flag give 0.
                                                                                                                                                return (((PixelData) itemC.data).visible ? 1 : 0) - (((PixelData) data).visible ? 1 : 0);
                                                                                                                                            default:
                                                                                                                                                switch (this.kind) {
                                                                                                                                                    // Kind 18 orders TextLabel values by left edge with
                                                                                                                                                    // Float.compare. Unlike the subtraction rule of
                                                                                                                                                    // kinds 8 and 10, it returns only -1, 0 or 1, places
                                                                                                                                                    // NaN after every other value and puts -0.0f before
                                                                                                                                                    // 0.0f.
                                                                                                                                                    case 18:
                                                                                                                                                        TextLabel labelA = (TextLabel) o1;
                                                                                                                                                        TextLabel labelB = (TextLabel) o2;
                                                                                                                                                        return Float.compare(labelA.left, labelB.left);
                                                                                                                                                    default:
                                                                                                                                                        // This and the next two switches hold only defaults
                                                                                                                                                        // and pass straight through to the last one.
                                                                                                                                                        switch (this.kind) {
                                                                                                                                                            default:
                                                                                                                                                                switch (this.kind) {
                                                                                                                                                                    default:
                                                                                                                                                                        switch (this.kind) {
                                                                                                                                                                            default:
                                                                                                                                                                                switch (this.kind) {
                                                                                                                                                                                    // Same pitch ordering as kind 15.
                                                                                                                                                                                    case 16:
                                                                                                                                                                                        Note noteC = (Note) o1;
                                                                                                                                                                                        Note noteD = (Note) o2;
                                                                                                                                                                                        return noteC.pitch - noteD.pitch;
                                                                                                                                                                                    // Kind 2 orders Lane values by index through
                                                                                                                                                                                    // Integer.compare, which returns only -1, 0 or 1.
                                                                                                                                                                                    case 2:
                                                                                                                                                                                        Lane laneA = (Lane) o1;
                                                                                                                                                                                        Lane laneB = (Lane) o2;
                                                                                                                                                                                        return Integer.compare(laneA.index, laneB.index);
                                                                                                                                                                                    // Same pitch ordering as kind 15.
                                                                                                                                                                                    case 4:
                                                                                                                                                                                        Note noteE = (Note) o1;
                                                                                                                                                                                        Note noteF = (Note) o2;
                                                                                                                                                                                        return noteE.pitch - noteF.pitch;
                                                                                                                                                                                    case 13:
                                                                                                                                                                                        // Kind 13 orders key signatures by
                                                                                                                                                                                        // Localization.orderOf, ascending.
                                                                                                                                                                                        KeySignature keyA = (KeySignature) o1;
                                                                                                                                                                                        KeySignature keyB = (KeySignature) o2;
                                                                                                                                                                                        // Ascending by the int that Localization.indexOfKey
                                                                                                                                                                                        // returns: indexes 2 and 5 give -3, so the first key
                                                                                                                                                                                        // sorts first.
                                                                                                                                                                                        return Localization.indexOfKey(keyA) - Localization.indexOfKey(keyB);
                                                                                                                                                                                    default:
                                                                                                                                                                                        // Reached by every kind without a case above. Both
                                                                                                                                                                                        // values are cast to TextStyle and ordered by height
                                                                                                                                                                                        // ascending with Float.compare, so heights 12.0f and
                                                                                                                                                                                        // 9.5f give 1.
                                                                                                                                                                                        TextStyle styleA = (TextStyle) o1;
                                                                                                                                                                                        TextStyle styleB = (TextStyle) o2;
                                                                                                                                                                                        return Float.compare(styleA.height, styleB.height);
                                                                                                                                                                                }
                                                                                                                                                                        }
                                                                                                                                                                }
                                                                                                                                                        }
                                                                                                                                                }
                                                                                                                                        }
                                                                                                                                }
                                                                                                                        }
                                                                                                                }
                                                                                                        }
                                                                                                }
                                                                                        }
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }
    }
}
