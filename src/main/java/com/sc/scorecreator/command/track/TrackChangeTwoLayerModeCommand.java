/*
 * Toggles a track's two-layer mode. When the mode turns off, execute cuts the track at the first
 * measure whose first layer has no note stops, removing that measure and all after it. It then
 * saves and clears each remaining measure's second-layer note stops. Undo toggles back and, once
 * two-layer mode is on again, refills the second layers by position and appends the cut measures.
 */
package com.sc.scorecreator.command.track;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;

import java.util.ArrayList;
import java.util.List;

public class TrackChangeTwoLayerModeCommand extends Command {

	NoteTrack track;
	
	List<List<NoteStop>> originalLayer2NoteStops;
	
	List<Measure> removedMeasures;
	
	public TrackChangeTwoLayerModeCommand(NoteTrack track){
		this.track = track;
	}
	
	@Override
	public void execute() {
		// The toggle happens first, so the branch below runs only when the track has just left
		// two-layer mode.
		track.setTwoLayerMode(!track.isTwoLayerMode());
		
		if(!track.isTwoLayerMode()){
			
			// Example: with five measures where index 2 has an empty first layer, measures 2 to 4
			// go into removedMeasures and the track keeps measures 0 and 1.
			for(int i = 0;i < track.getMeasures().size();i++){
				if(track.getMeasures().get(i).getNoteStops().isEmpty()){
					removedMeasures = new ArrayList<Measure>();
					removedMeasures.addAll(track.getMeasures().subList(i, track.getMeasures().size()));
					track.getMeasures().removeAll(removedMeasures);
					break;
				}
			}
			
			//删除层级关系时，如果层级1没有音流就删除掉层级所在的后面所有的小节。
			//由于是从层级2转回层级1的，所有在删除之前保存层级2的备份。
			originalLayer2NoteStops = new ArrayList<List<NoteStop>>();
			for(Measure m : track.getMeasures()){
				List<NoteStop> ulist = new ArrayList<NoteStop>();
				ulist.addAll(m.getNoteStops2());
				originalLayer2NoteStops.add(ulist);
				m.getNoteStops2().clear();
			}
			
		}
		
	}

	@Override
	public void undo() {
		track.setTwoLayerMode(!track.isTwoLayerMode());
		
		if(track.isTwoLayerMode()){
			
			// Backups whose index is past the current measure count are skipped rather than
			// causing an index error.
			for(int i=0;i<originalLayer2NoteStops.size();i++)
			{
				if(i < track.getMeasures().size())
				{
					track.getMeasures().get(i).getNoteStops2().addAll(originalLayer2NoteStops.get(i));
				}
			}
			
			// The removed measures were a tail of the list, so appending them puts them back at
			// the end where they were cut.
			if(removedMeasures != null){
				track.getMeasures().addAll(removedMeasures);
			}

		}
	}

	@Override
	public void redo() {
		execute();
	}

}
