/*
 * Puts a slur over the selected non-rest chords or removes it, and can undo that. The constructor
 * keeps the non-rest chords and records each one's slur and slurred flag. play() rewrites them,
 * and for an enabled slur it clears outside slur ends left unpaired and keeps them in slurStart
 * and slurEnd. stop() restores the recorded values and then those outside ends.
 */
package score.edit;

import app.edit.undo.BaseEdit;
import app.model.Chord;
import app.model.SlurType;
import app.model.Score;
import app.model.Staff;

import app.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public final class SlurAdjust extends BaseEdit {
    
    public final ArrayList<Chord> notes; // isRest not included.
    public final boolean slurEnabled;
    
    public final ArrayList<SlurType> originalTypes;
    public final ArrayList<Boolean> originalFlags;
    /**
     * Outside chords whose slur play() cleared; stop() sets them back to SLUR_START and SLUR_END.
     */
    public Chord slurStart, slurEnd;
    
    public SlurAdjust(Score song, List<?> keyList, boolean slurEnabled) {
        super(null, song);
        notes = new ArrayList<Chord>();
        for (Object o:keyList) { // safe_cast
            Chord note = (Chord)o;
            if (!note.isRest())
                notes.add(note);
        }
        this.slurEnabled = slurEnabled;
        
        originalTypes = new ArrayList<SlurType>();
        for (Chord n:notes) // safe cast
            originalTypes.add(n.slur);
        
        originalFlags = new ArrayList<Boolean>();
        for (Chord n:notes) // safe cast
            originalFlags.add(n.slurred);
    }

    @Override
    public void play() {
        if (notes.size() < 2)
            return;
        // Two kept chords are handled on their own: only the chord that ListUtils.get(notes, 1)
        // returns changes, with its slurred flag set to slurEnabled and its slur cleared. No
        // outside chord is touched.
        if (notes.size() == 2) {
            Chord last = ListUtils.get(notes, 1);
            last.slurred = slurEnabled;
            last.slur = SlurType.SLUR_NONE;
            return;
        }
        
        // set note type.
        boolean lineStartExist = false, lineStopExist = false;
        
        // The flags record slur ends held anywhere in the selection before the rewrite. With
        // slurEnabled the first chord gets SLUR_START and the last SLUR_END; otherwise every
        // position becomes SLUR_NONE. The slurred flag is not changed on this path.
        for (int i=0; i<notes.size(); ++i) {
            Chord note = notes.get(i);
            if (note.slur == SlurType.SLUR_START)
                lineStartExist = true;
            if (note.slur == SlurType.SLUR_END)
                lineStopExist = true;
            
            if (i == 0)
                note.slur = (slurEnabled? SlurType.SLUR_START: SlurType.SLUR_NONE );
            else if (i == notes.size()-1)
                note.slur = (slurEnabled? SlurType.SLUR_END:   SlurType.SLUR_NONE );
            else
                note.slur = SlurType.SLUR_NONE;
        }
        
        // A removed slur needs no outside repair, so play() ends once the selection is cleared.
        if (!slurEnabled) // slur off.
            return;
        
        // adjust slurs of outside notes.
        Chord firstNote = notes.get(0);
        Staff track = song.trackOfNote(firstNote);
        
        // An end inside with no start inside: the backward scan clears the nearest earlier
        // SLUR_START, but quits at a SLUR_END, because a start before that belongs to a slur
        // already closed.
        if (!lineStartExist && lineStopExist) {
            List<Chord> list = track.notesBefore(notes.get(0));
            for (int i = list.size()-1; i>=0; --i) {
                Chord item = list.get(i);
                
                if (item.slur == SlurType.SLUR_END)
                    break;
                else if (item.slur == SlurType.SLUR_START) {
                    slurStart = item;
                    item.slur = SlurType.SLUR_NONE;
                    break;
                }
            }
        }
        
        // A start inside with no end there: the nearest later end is cleared and kept for stop(),
        // unless another start comes first.
        if (lineStartExist && !lineStopExist) {
            // notesFrom is read from index 1, so the first entry of that list is never examined.
            List<Chord> list = track.notesFrom(ListUtils.get(notes, 1));
            for (int i=1; i<list.size(); ++i) {
                Chord item = list.get(i);
                
                if (item.slur == SlurType.SLUR_START)
                    break;
                else if (item.slur == SlurType.SLUR_END) {
                    slurEnd = item;
                    item.slur = SlurType.SLUR_NONE;
                    break;
                }
            }
        }
        
        // No slur ends inside: the selection may lie within one existing slur. That slur is
        // removed only if both a SLUR_START before the selection and a SLUR_END after it are
        // found, with no other slur end in between.
        if (!lineStartExist && !lineStopExist) {
            List<Chord> list = track.notesBefore(notes.get(0));
            
            Chord lHead = null;
            for (int i = list.size()-1; i>=0; --i) {
                Chord item = list.get(i);
                
                if (item.slur == SlurType.SLUR_END) // found slur end.
                    break;
                else if (item.slur == SlurType.SLUR_START) {
                    lHead = item;
                    break;
                }
            }
            
            Chord lTail = null;
            list = track.notesFrom(ListUtils.get(notes, 1));
            for (int i=1; i<list.size(); ++i) {
                Chord item = list.get(i);
                
                if (item.slur == SlurType.SLUR_START)
                    break;
                else if (item.slur == SlurType.SLUR_END) {
                    lTail = item;
                    break;
                }
            }
            
            if (lHead != null && lTail != null) {
                lHead.slur = SlurType.SLUR_NONE;
                slurStart = lHead;
                lTail.slur = SlurType.SLUR_NONE;
                slurEnd = lTail;
            }
        }
    }

    @Override
    public void stop() {
        // Both the slur type and the slurred flag are restored, which covers the two-chord path as
        // well as the longer one.
        for (int i=0; i<notes.size(); ++i) {
            Chord note = notes.get(i);
            note.slur = originalTypes.get(i);
            note.slurred = originalFlags.get(i);
        }
        
        if (slurStart != null)
            slurStart.slur = SlurType.SLUR_START;
        if (slurEnd != null)
            slurEnd.slur = SlurType.SLUR_END;
    }
}
