/*
 * Changes a track's key as an undoable command. setTone splits the measures into runs of equal
 * tone, moves measures already in the track's key straight to the new key, and shifts every other
 * run by the same semitone distance. The track's own tone is set last. The constructor records the
 * track's tone at creation, undo restores it, and redo reruns execute.
 */
package com.sc.scorecreator.command.track;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Tone;

import java.util.ArrayList;
import java.util.List;

public class TrackChangeKeyCommand extends Command {

	private NoteTrack track;
	private Tone modifiedTone;
	private Tone originalTone;
	
	public TrackChangeKeyCommand(NoteTrack track, Tone modifiedTone) {
		super();
		this.track = track;
		this.originalTone = track.getTone();
		this.modifiedTone = modifiedTone;
	}
		
	public void setTone(Tone toBeTone){
		
		// Distance and accidental are taken from the track's current tone. track.setTone has to
		// stay after the loop, because the check at each measure compares against this old track
		// tone.
		int semitoneDistance = MusicTheoryHelper.getSemitonesFromToneToTone(track.getTone(), toBeTone);
		Accidental accidental = MusicTheoryHelper.getToneAccidental(toBeTone);
		
		
		List<List<Measure>> measureGroups = new ArrayList<List<Measure>>();
		
		Measure lastMesure = null;
		List<Measure> currentMesureList = null;
		
		for(Measure m : track.getMeasures()){
			// Tones are compared by reference. A new group starts whenever the tone differs from
			// the previous measure's, so tones C, C, G, C give three groups: [C, C], [G], [C].
			if(lastMesure == null || m.getTone() != lastMesure.getTone()){
				currentMesureList = new ArrayList<Measure>();
				measureGroups.add(currentMesureList);
			}
			currentMesureList.add(m);
			lastMesure = m;
		}
		
		
		for(List<Measure> mlist : measureGroups){
			// The transposed tone is computed once per group from its first measure. It is used
			// only for measures that are not in the track's main key.
			Tone measureTransposedTone = MusicTheoryHelper.getTransposedTone(mlist.get(0).getTone(), semitoneDistance, accidental);
			for(Measure m : mlist){
				if(m.getTone() == track.getTone()){
					//归属于主调的，就跟着变
					m.setTone(toBeTone);
				}else{
					//归属于副调的，根据距离变
					m.setTone(measureTransposedTone);
				}
			}
		}
		
		track.setTone(toBeTone);
	}
	
	@Override
	public void execute() {
		setTone(modifiedTone);
	}

	@Override
	public void undo() {
		setTone(originalTone);
	}

	@Override
	public void redo() {
		execute();
	}

}
