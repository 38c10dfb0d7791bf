/*
 * The constructor keeps only non-rest chords and records each one's pedal. play() first rewrites
 * those chords. Then, on the staff of the first chord, it looks before and after the selection for
 * pedal ends the rewrite would leave without a partner, clears them and keeps them in four fields.
 * stop() writes the recorded pedals back and then restores the kept outside ends. It relies on
 * values stored by both the constructor and play(), so play() must run first.
 */
package score.edit;

import app.edit.undo.BaseEdit;
import app.model.Chord;
import app.model.PedalType;
import app.model.Score;
import app.model.Staff;

import app.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets a pedal span over the selected non-rest notes: the first gets endType, the last the
 * matching stop, the rest PEDAL_NONE. Pedal ends outside the span that would be left unpaired are
 * removed and remembered for stop().
 */
public final class PedalMarkAdjust extends BaseEdit {
    
    public final ArrayList<Chord> notes; // isRest not included.
    public final PedalType endType;
    public final ArrayList<PedalType> originalTypes;
    /**
     * Filled only by play(); each field names the kind of pedal end that stop() puts back on that
     * chord.
     */
    public Chord pedalLineStart, pedalLineStop, pedalMarkStart, pedalMarkStop;
    
    public PedalMarkAdjust(Score song, List<?> keyList, PedalType pedal) {
        super(null, song);
        notes = new ArrayList<Chord>();
        for (Object o:keyList) {
            Chord note = (Chord)o;
            if (!note.isRest())
                notes.add(note);
        }
        
        endType = pedal;
        originalTypes = new ArrayList<PedalType>();
        for (Chord n:notes)
            originalTypes.add(n.pedal);
    }

    @Override
    public void play() {
        // With zero or one kept chord there is no span to draw, so nothing is changed.
        if (notes.size() < 2)
            return;
        
        // set note type.
        boolean lineStartExist = false, lineStopExist = false;
        boolean markStartExist = false, markStopExist = false;
        
        for (int i=0; i<notes.size(); ++i) {
            Chord note = notes.get(i);
            if (note.pedal == PedalType.PEDAL_LINE_START)
                lineStartExist = true;
            if (note.pedal == PedalType.PEDAL_LINE_STOP)
                lineStopExist = true;
            if (note.pedal == PedalType.PEDAL_MARK_START)
                markStartExist = true;
            if (note.pedal == PedalType.PEDAL_MARK_STOP)
                markStopExist = true;
            
            if (i == 0)
                note.pedal = endType;
            else if (i == notes.size()-1) {
                // The last chord gets the stop matching endType, and for PEDAL_NONE or any other
                // type it is cleared; e.g. PEDAL_LINE_START on the first chord gives
                // PEDAL_LINE_STOP on the last.
                switch(endType) {
                case PEDAL_MARK_START:
                    note.pedal = PedalType.PEDAL_MARK_STOP;
                    break;
                case PEDAL_LINE_START:
                    note.pedal = PedalType.PEDAL_LINE_STOP;
                    break;
                default:
                    note.pedal = PedalType.PEDAL_NONE;
                    break;
                }
            }
            else 
                note.pedal = PedalType.PEDAL_NONE;
        }
        
        // adjust pedals of outside notes.
        if (endType != PedalType.PEDAL_NONE) {
            // When endType is PEDAL_NONE the selection is only cleared, and no chord outside it is
            // touched.
            Chord firstNote = notes.get(0);
            Staff track = song.trackOfNote(firstNote);
            
            // A stop removed from inside, with no start inside, means its start lies before the
            // selection. The backward scan clears the nearest line or mark start, whichever comes
            // first, but quits at any stop, since a start beyond that belongs to a span already
            // closed. Example: the selection held only PEDAL_LINE_STOP and the two chords just
            // before read LINE_START then NONE, so that LINE_START is cleared and kept in
            // pedalLineStart.
            if ((!lineStartExist && lineStopExist) | (!markStartExist && markStopExist)) {
                List<Chord> list = track.notesBefore(notes.get(0));
                for (int i = list.size()-1; i>=0; --i) {
                    Chord item = list.get(i);
                    
                    if (item.pedal == PedalType.PEDAL_LINE_STOP || item.pedal == PedalType.PEDAL_MARK_STOP) // found pedal stop.
                        break;
                    else if (item.pedal == PedalType.PEDAL_LINE_START) {
                        pedalLineStart = item;
                        item.pedal = PedalType.PEDAL_NONE; // set none.
                        break;
                    }
                    else if (item.pedal == PedalType.PEDAL_MARK_START) {
                        pedalMarkStart = item;
                        item.pedal = PedalType.PEDAL_NONE; // set none.
                        break;
                    }
                }
            }
            
            if ((lineStartExist && !lineStopExist) | (markStartExist && !markStopExist)) {
                // The forward search begins after the chord that ListUtils.get(notes, 1) returns.
                // It quits at the first start of either kind, so only a stop met before any start
                // is cleared.
                List<Chord> list = track.notesAfter(ListUtils.get(notes, 1));
                for (int i=0; i<list.size(); ++i) {
                    Chord item = list.get(i);
                    
                    if (item.pedal == PedalType.PEDAL_LINE_START || item.pedal == PedalType.PEDAL_MARK_START) // found pedal start.
                        break;
                    else if (item.pedal == PedalType.PEDAL_LINE_STOP) {
                        pedalLineStop = item;
                        item.pedal = PedalType.PEDAL_NONE; // set none.
                        break;
                    }
                    else if (item.pedal == PedalType.PEDAL_MARK_STOP) {
                        pedalMarkStop = item;
                        item.pedal = PedalType.PEDAL_NONE; // set none.
                        break;
                    }
                }
            }
            
            // With no pedal ends inside, the selection may sit within one existing span, so both
            // sides are searched without changing anything yet.
            if (!lineStartExist && !lineStopExist &&
                    !markStartExist && !markStopExist) { // neither add start nor stop.
                List<Chord> list = track.notesBefore(notes.get(0));
                
                Chord lHead = null, mHead = null;
                for (int i = list.size()-1; i>=0; --i) {
                    Chord item = list.get(i);
                    
                    if (item.pedal == PedalType.PEDAL_LINE_STOP || item.pedal == PedalType.PEDAL_MARK_STOP) // found pedal stop.
                        break;
                    else if (item.pedal == PedalType.PEDAL_LINE_START) {
                        lHead = item;
                        break;
                    }
                    else if (item.pedal == PedalType.PEDAL_MARK_START) {
                        mHead = item;
                        break;
                    }
                }
                
                Chord lTail = null, mTail = null;
                list = track.notesAfter(ListUtils.get(notes, 1));
                for (int i=0; i<list.size(); ++i) {
                    Chord item = list.get(i);
                    
                    if (item.pedal == PedalType.PEDAL_LINE_START || item.pedal == PedalType.PEDAL_MARK_START) // found pedal start.
                        break;
                    else if (item.pedal == PedalType.PEDAL_LINE_STOP) {
                        lTail = item;
                        break;
                    }
                    else if (item.pedal == PedalType.PEDAL_MARK_STOP) {
                        mTail = item;
                        break;
                    }
                }
                
                // An outside span is removed only when both its start and its stop were found; a
                // lone head or tail is left as it was.
                if (lHead != null && lTail != null) {
                    lHead.pedal = PedalType.PEDAL_NONE;
                    pedalLineStart = lHead;
                    lTail.pedal = PedalType.PEDAL_NONE;
                    pedalLineStop = lTail;
                }
                if (mHead != null && mTail != null) {
                    mHead.pedal = PedalType.PEDAL_NONE;
                    pedalMarkStart = mHead;
                    mTail.pedal = PedalType.PEDAL_NONE;
                    pedalMarkStop = mTail;
                }
            }
        }
    }

    @Override
    public void stop() {
        // Only outside notes whose pedal play() cleared are held in the four fields; null means
        // that side was left alone.
        for (int i=0; i<notes.size(); ++i)
            notes.get(i).pedal = originalTypes.get(i);
        
        // Each kept outside chord gets back the exact kind of end its field stands for.
        if (pedalLineStart != null)
            pedalLineStart.pedal = PedalType.PEDAL_LINE_START;
        if (pedalLineStop != null)
            pedalLineStop.pedal = PedalType.PEDAL_LINE_STOP;
        if (pedalMarkStart != null)
            pedalMarkStart.pedal = PedalType.PEDAL_MARK_START;
        if (pedalMarkStop != null)
            pedalMarkStop.pedal = PedalType.PEDAL_MARK_STOP;
    }
}
