package score.edit;

import app.edit.undo.BaseEdit;
import app.model.GradualChange;
import app.model.Chord;
import app.model.Score;
import app.model.Staff;

import app.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

// Hairpin is a symbol as representative of Crescendo, Diminuendo expressions.
public final class HairpinAdjust extends BaseEdit {
    
    public final ArrayList<Chord> notes; // isRest not included.
    public final GradualChange endType;
    public final ArrayList<GradualChange> originalTypes;
    public final int originalStop;
    
    public Chord crescendoHead, crescendoTail, diminuendoHead, diminuendoTail; // outside note.
    
    /**
     * Rests are dropped, so first and last below mean the first and last non-rest notes. Only each
     * kept note's gradualChange is saved, plus the gradualChangeStop of the note
     * ListUtils.get(notes, 1) returns; stop() restores exactly these.
     */
    public HairpinAdjust(Score song, List<?> keyList, GradualChange gt) {
        super(null, song);
        notes = new ArrayList<Chord>();
        for (Object o:keyList) {
            Chord note = (Chord)o;
            if (!note.isRest())
                notes.add(note);
        }
        
        endType = gt;
        originalTypes = new ArrayList<GradualChange>();
        for (Chord n:notes)
            originalTypes.add(n.gradualChange);
        
        originalStop = ListUtils.get(notes, 1).gradualChangeStop;
    }

    @Override
    public void play() {
        // Fewer than two notes cannot form a span, so nothing changes and the outside-note fields
        // stay null.
        if (notes.size() < 2)
            return;
        
        // set note type.
        boolean crescendoStartExist = false, crescendoStopExist = false;
        boolean diminuendoStartExist = false, diminuendoStopExist = false;
        
        // Each flag is read before this iteration overwrites the note, so it reflects the state
        // before the edit. A start counts only if it is not on the last note, and a stop only if
        // it is not on the first.
        for (int i=0; i<notes.size(); ++i) {
            Chord note = notes.get(i);
            if (note.gradualChange == GradualChange.CRESCENDO_START && i != notes.size()-1)
                crescendoStartExist = true;
            if (note.gradualChangeStop == 2 && i>0)
                crescendoStopExist = true;
            if (note.gradualChange == GradualChange.DIMINUENDO_START && i != notes.size()-1)
                diminuendoStartExist = true;
            if (note.gradualChangeStop == 3 && i>0)
                diminuendoStopExist = true;
            
            if (i == 0)
                note.gradualChange = endType;
            else if (i == notes.size()-1) {
                // The last note gets the stop code matching endType: 2 for crescendo, 3 for
                // diminuendo, 1 for anything else.
                switch(endType) {
                case CRESCENDO_START:
                    note.gradualChangeStop = 2;
                    break;
                case DIMINUENDO_START:
                    note.gradualChangeStop = 3;
                    break;
                default:
                    note.gradualChangeStop = 1;
                    break;
                }
            }
            else 
                note.gradualChange = GradualChange.GRADUAL_CHANGE_NONE;
        }
        
        // set gradual change for outside notes.
        if (endType != GradualChange.GRADUAL_CHANGE_NONE) {
            Chord firstNote = notes.get(0);
            Staff track = song.trackOfNote(firstNote);
            
            // A stop inside the selection with no start there belongs to a hairpin that began
            // earlier. The nearest earlier start is removed and kept for stop(), unless a hairpin
            // stop is met first.
            if ((!crescendoStartExist && crescendoStopExist) | (!diminuendoStartExist && diminuendoStopExist)) {
                List<Chord> list = track.notesBefore(notes.get(0));
                for (int i = list.size()-1; i>=0; --i) {
                    Chord item = list.get(i);
                    
                    if (item.gradualChangeStop == 2 || item.gradualChangeStop == 3) // found same hairpin stop.
                        break;
                    else if (item.gradualChange == GradualChange.CRESCENDO_START) {
                        crescendoHead = item;
                        item.gradualChange = GradualChange.GRADUAL_CHANGE_NONE; // set none.
                        break;
                    }
                    else if (item.gradualChange == GradualChange.DIMINUENDO_START) {
                        diminuendoHead = item;
                        item.gradualChange = GradualChange.GRADUAL_CHANGE_NONE; // set none.
                        break;
                    }
                }
            }
            
            // Mirror case: a start with no stop inside, so the nearest later stop is recorded for
            // stop(), unless another start comes first.
            if ((crescendoStartExist && !crescendoStopExist) | (diminuendoStartExist && !diminuendoStopExist)) {
                List<Chord> list = track.notesAfter(ListUtils.get(notes, 1));
                for (int i=0; i<list.size(); ++i) {
                    Chord item = list.get(i);
                    
                    if (item.gradualChange == GradualChange.CRESCENDO_START || item.gradualChange == GradualChange.DIMINUENDO_START) // found cresc/dim start.
                        break;
                    else if (item.gradualChangeStop == 2) {
                        crescendoTail = item;
                        item.gradualChangeStop = 1; // set none.
                        break;
                    }
                    else if (item.gradualChangeStop == 3) {
                        diminuendoTail = item;
                        item.gradualChangeStop = 1; // set none.
                        break;
                    }
                }
            }
            
            // The selection has no ends of its own and may sit inside an existing hairpin. The
            // outer head and tail are taken only when both are found and of the same kind, e.g. a
            // crescendo start before and a stop 2 after.
            if (!crescendoStartExist && !crescendoStopExist &&
                    !diminuendoStartExist && !diminuendoStopExist) { // neither add start nor stop.
                List<Chord> list = track.notesBefore(notes.get(0));
                
                Chord nHead = null, dHead = null;
                for (int i = list.size()-1; i>=0; --i) {
                    Chord item = list.get(i);
                    
                    if (item.gradualChangeStop == 2 || item.gradualChangeStop == 3) // found same hairpin stop.
                        break;
                    else if (item.gradualChange == GradualChange.CRESCENDO_START) {
                        nHead = item;
                        break;
                    }
                    else if (item.gradualChange == GradualChange.DIMINUENDO_START) {
                        dHead = item;
                        break;
                    }
                }
                
                Chord nTail = null, dTail = null;
                list = track.notesAfter(ListUtils.get(notes, 1));
                for (int i=0; i<list.size(); ++i) {
                    Chord item = list.get(i);
                    
                    if (item.gradualChange == GradualChange.CRESCENDO_START || item.gradualChange == GradualChange.DIMINUENDO_START) // found cresc/dim start.
                        break;
                    else if (item.gradualChangeStop == 2) {
                        nTail = item;
                        break;
                    }
                    else if (item.gradualChangeStop == 3) {
                        dTail = item;
                        break;
                    }
                }
                
                if (nHead != null && nTail != null) {
                    nHead.gradualChange = GradualChange.GRADUAL_CHANGE_NONE;
                    crescendoHead = nHead;
                    nTail.gradualChangeStop = 1;
                    crescendoTail = nTail;
                }
                if (dHead != null && dTail != null) {
                    dHead.gradualChange = GradualChange.GRADUAL_CHANGE_NONE;
                    diminuendoHead = dHead;
                    dTail.gradualChangeStop = 1;
                    diminuendoTail = dTail;
                }
            }
        }
    }

    @Override
    public void stop() {
        for (int i=0; i<notes.size(); ++i)
            notes.get(i).gradualChange = originalTypes.get(i);
        
        if (crescendoHead != null)
            crescendoHead.gradualChange = GradualChange.CRESCENDO_START;
        if (crescendoTail != null)
            crescendoTail.gradualChangeStop = 2;
        if (diminuendoHead != null)
            diminuendoHead.gradualChange = GradualChange.DIMINUENDO_START;
        if (diminuendoTail != null)
            diminuendoTail.gradualChangeStop = 3;
        
        // play() may overwrite this note's stop code; this puts back the value read in the
        // constructor.
        ListUtils.get(notes, 1).gradualChangeStop = originalStop;
    }
}
