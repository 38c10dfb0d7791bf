/*
 * For each beaming group, walks the inclusive begin-to-end span of the render-info list and finds
 * the lowest and highest note index among its note stops. A group is skipped when that search
 * leaves the low bound at -1. The clef argument is then turned into the label "G" or "C", and any
 * other clef leaves the label null.
 */
package com.sc.scorecreator.render.helper;

import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.render.model.BeamingGroup;
import com.sc.scorecreator.render.model.NoteStopRenderInfo;

import java.util.List;

public class BeamingNoteStopsRenderer {
	
	public BeamingNoteStopsRenderer(){
		
	}
	
	public void renderBeamingGroups(List<NoteStopRenderInfo> noteStopRenderInfos, 
			List<BeamingGroup> beamingGroups, Clef clef){
		
		for (BeamingGroup beamingGroup:beamingGroups){
		
			// -1 means no value yet: the first note stop sets each bound, and later ones can only
			// lower the low bound or raise the high bound.
			int leftNoteIndexOnStaff = -1;

			int rightNoteIndexOnStaff = -1;

			// find the lowest and highest note indices within the group
			for (int i = beamingGroup.getBegin(); i <= beamingGroup.getEnd(); i++){
				
				// Both ends of the group come from getBegin and getEnd, and each index must lie
				// within noteStopRenderInfos or get throws IndexOutOfBoundsException.
				NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(i);
			
				NoteStop noteStop = noteStopRenderInfo.getNoteStop();
				
				if (leftNoteIndexOnStaff == -1){
					// Example: lowest indices 4, 2 and 6 give 2, and highest indices 8, 11 and 7
					// give 11.
					leftNoteIndexOnStaff = noteStop.getLowestNoteIndex();
				}else{
					leftNoteIndexOnStaff = Math.min(leftNoteIndexOnStaff, noteStop.getLowestNoteIndex());
				}

				if (rightNoteIndexOnStaff == -1){
					rightNoteIndexOnStaff = noteStop.getHighestNoteIndex();
				}else{
					rightNoteIndexOnStaff = Math.max(rightNoteIndexOnStaff, noteStop.getHighestNoteIndex());
				}
  			
			}
		
			// Reached, for example, for an empty span where begin is greater than end, since the
			// loop never runs and the bound stays -1.
			if (leftNoteIndexOnStaff == -1){
				continue;
			}
			
			String clefString = null;
			
			if (clef == Clef.G){
				
				clefString = "G";
				
			}else if (clef == Clef.C){
				
				clefString = "C";
				
			}
			
			for (int i = beamingGroup.getBegin(); i <= beamingGroup.getEnd(); i++){
				
				NoteStopRenderInfo noteStopRenderInfo = noteStopRenderInfos.get(i);
				
				NoteStop noteStop = noteStopRenderInfo.getNoteStop();
			
			}
						
		}
		
	}

}
