package app.edit;

import app.action.AbstractStep;
import app.action.StepGroup;
import app.model.Measure;
import app.model.KeySignature;
import music.Localization;
import app.model.Score;
import app.model.Staff;
import app.model.Accidental;
import app.misc.MiscUtils;

import java.util.ArrayList;

/* 
   An undoable step that sets the key signature of the selected measures
*/
public final class RangeUpdateTask extends StepGroup
{
    // instance members
    public Score model;
    public Staff line;
    /**
     * Holds Integer bar numbers. affected and undoInfo are filled by play and read by stop, so
     * stop needs a prior play.
     */
    public ArrayList indices;
    public KeySignature oldStyle, newStyle;
    public ArrayList affected, undoInfo;
    
    @Override
    public final void play()
    {
        KeySignature target = this.newStyle;
        Staff track = this.line;
        
        ArrayList set = new ArrayList();
        for (Object o : this.indices)
        {
            int barNumber = (Integer) o;
            // Measure numbers past the end of the track are skipped.
            if (barNumber < track.bars.size())
            {
                set.add(track.bars.get(barNumber));
            }
        }
        
        // collect the elements before the key changes
        this.affected = MiscUtils.collectAllElements(set);
        // extract info on current accidentals
        undoInfo = MiscUtils.extractAccidentals(this.affected);
        
        // run the child steps
        for (Object o : this.steps)
        {
            ((AbstractStep) o).play();
        }

        // Elements and their accidentals were recorded before the child steps and the key change,
        // so stop can write them back.
        for (Object o : set)
        {
            ((Measure) o).accidentals = target;
        }
        
        // the first measure also sets the song's and the track's key
        if (this.indices.size() > 0 && (Integer) this.indices.get(0) == 0)
        {
            // Only the first listed index is checked for 0; a 0 later in the list leaves the song
            // and track key unchanged.
            this.model.accidentals = target;
            track.keySignature = target;
        }

        // resolve accidentals against the new key
        {
            // Needs at least one valid bar number. The first selected bar's key is used for all,
            // since every selected bar just got the same key.
            Measure measure = (Measure) set.get(0);
            ArrayList keys = Localization.getKeyDegrees(measure.getAccidentals());
            Accidental keyAccidental = Localization.getKeyAccidentalType(measure.getAccidentals());
            
            for (Object o : set)
            {
                Measure item = (Measure) o;
                MiscUtils.resolveAccidentals(keyAccidental, keys, item.notes);
                MiscUtils.resolveAccidentals(keyAccidental, keys, item.auxNotes);
            }
        }
    }

    @Override
    public final void stop()
    {
        KeySignature target = this.oldStyle;
        Staff track = this.line;
        ArrayList info = this.indices;

        // Child steps are reverted first, then bar keys, and last the accidentals recorded by play
        // are written back.
        for (Object object : this.steps)
        {
            ((AbstractStep) object).stop();
        }
         
        for (Object o : info)
        {
            int barNumber = (Integer) o;
            if (barNumber < track.bars.size())
            {
                track.bars.get(barNumber).accidentals = target;
            }
        }
        
        // the first measure also sets the song's and the track's key
        if (info.size() > 0 && (Integer) info.get(0) == 0)
        {
            this.model.accidentals = target;
            track.keySignature = target;
        }

        MiscUtils.applyAccidentals(this.affected, undoInfo);
    }

}
