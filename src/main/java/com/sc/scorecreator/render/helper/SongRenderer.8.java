package com.sc.scorecreator.render.helper;
import android.widget.EditText;
import android.widget.TextView;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.command.CompoundCommand;
import com.sc.scorecreator.command.lyric.LyricChangeCommand;
import com.sc.scorecreator.command.note.DeleteGraceNoteStopCommand;
import com.sc.scorecreator.command.note.DeleteNoteStopsCommand;
import com.sc.scorecreator.command.song.SongChangeFormatCommand;
import com.sc.scorecreator.model.music.GradualChange;
import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.SlurType;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.persistence.PersistenceProxy;
import com.sc.scorecreator.render.model.BeamingGroup;
import com.sc.scorecreator.render.model.MeasureRenderInfo;
import com.sc.scorecreator.render.model.MusicStaffRenderInfo;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SongRenderer {
    Song song;
    SongEditingActivity songEditingActivity;
    List<UIMusicStaff> musicStaves;
    int selectedStaffIndex;
    UIMusicStaff selectedStaff;
    boolean tappedStaffSignature;
    /** The note stops the user selects by clicked on music staff */
    List<NoteStop> selectedNoteStops;
    /** The grace note stops the user selects by clicked on music staff */
    List<NoteStop> selectedGraceNoteStops;
    /** The note stop which is being played, if song playing is on */
    List<NoteStop> playingNoteStops;
    /** true if user touched left side of a selected note stop */
    boolean touchedBeforeSelectedNoteStop;
    
    SingleNote selectedSingleNote;
    NoteStop noteStopContainSelectedSingleNote;
    int selectedSingleNoteIndex;
    
    Map<NoteStop, List<EditText>> noteStopLyricBoxMapping;
    Map<NoteStop, TextView> noteStopChordLabelMapping;
    Map<NoteStop, TextView> noteStopDynamicsLabelMapping;
    Map<NoteStop, TextView> noteStopCommentLabelMapping;
    
    List<Command> executedCommands;
    List<Command> undoneCommands;
    
    /** used to store copied notes **/
    private static List<NoteStop> copiedNoteStops;
    private static Instrument copiedInstrument;

    /**
     * Reinserts the deleted note stops, puts back the slur and crescendo/diminuendo marks the
     * delete cleared on its neighbours, then selects the restored block. The command must hold at
     * least one note stop, because the last one is read by index below.
     */
    public void undoDeleteNoteStopsCommand2(DeleteNoteStopsCommand command) {
    	// insert back the deleted notes
    	if (command.getNoteStopBefore() == null) {
    		song.addNoteStopsAtBeginningOfTrack(command.getNoteStops(), command.getTrack());
    	} else {
    		song.addNoteStopsAfterNoteStop(command.getNoteStops(), command.getNoteStopBefore());
    	}
    	
    	// restore deleted slur marks
    	if (command.getNoteStopSlurStartBefore() != null) {
    		command.getNoteStopSlurStartBefore().setSlurType(SlurType.SLUR_START);
    	}
    	if (command.getNoteStopSlurEndAfter() != null) {
    		command.getNoteStopSlurEndAfter().setSlurType(SlurType.SLUR_END);
    	}
    	
    	// restore deleted crescendo gradual change marks
    	if (command.getNoteStopCresStartBefore() != null) {
    		command.getNoteStopCresStartBefore().setGradualChange(GradualChange.CRESCENDO_START);
    	}
    	if (command.getNoteStopCresEndAfter() != null) {
    		command.getNoteStopCresEndAfter().setGradualChange(GradualChange.CRESCENDO_END);
    	}
    	
    	// restore deleted diminuendo gradual change marks
    	if (command.getNoteStopDimStartBefore() != null) {
    		command.getNoteStopDimStartBefore().setGradualChange(GradualChange.DIMINUENDO_START);
    	}
    	if (command.getNoteStopDimEndAfter() != null) {
    		command.getNoteStopDimEndAfter().setGradualChange(GradualChange.DIMINUENDO_END);
    	}
    	
    	// restore the slurred property of note stop after
    	NoteStop noteStopAfter = song.getNoteStopAfterNoteStop(command.getNoteStops().get(command.getNoteStops().size() - 1));
    	if (noteStopAfter != null) {
    		noteStopAfter.setSlurred(command.isOriginNoteStopAfterSlurred());
    	}
    	
    	// update the selected noteStops to the deleted noteStops
    	selectedNoteStops.clear();
    	selectedNoteStops.addAll(command.getNoteStops());
    	
    	// render the song
    	renderFromColumnStaffIndex(0);
    	scrollToNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
    }
    
    /**
     * Only the last selected grace note stop is deleted. With no grace note selected this does
     * nothing and records no command.
     */
    public void deleteSelectedGraceNoteStop() {
    	if (selectedGraceNoteStops.size() == 0) {
    		return;
    	}
    	
    	NoteStop selectedGraceNoteStop = selectedGraceNoteStops.get(selectedGraceNoteStops.size() - 1);
    	NoteStop noteStopContainingGraceNote = song.getNoteStopContainingGraceNoteStop(selectedGraceNoteStop);
    	DeleteGraceNoteStopCommand command = new DeleteGraceNoteStopCommand(this, 
    			selectedGraceNoteStop, noteStopContainingGraceNote);
    	command.execute();
    	addCommand(command);
    }
    
    public void executeDeleteGraceNoteStopCommand(DeleteGraceNoteStopCommand command) {
    	command.getNoteStop().getGracedNotes().remove(command.getGraceNoteStop());
    	// An emptied grace list is replaced by null, so readers must check for null as well as for
    	// size 0. The undo below recreates the list when it finds null.
    	if (command.getNoteStop().getGracedNotes().size() == 0) {
    		command.getNoteStop().setGracedNotes(null);
    	}
    	
    	// render the song
    	int selectedStaffColumnIndex = getStaffColumnIndexContainingMeasureIndex(
    			song.getMeasureIndexContainingNoteStop(command.getNoteStop()));
    	selectedNoteStops.clear();
    	selectedGraceNoteStops.clear();
    	// The selection moves to the first remaining grace note. If none remain, it moves to the
    	// owning note stop.
    	if (command.getNoteStop().getGracedNotes() != null && command.getNoteStop().getGracedNotes().size() > 0) {
    		selectedGraceNoteStops.add(command.getNoteStop().getGracedNotes().get(0));
    	} else {
    		selectedNoteStops.add(command.getNoteStop());
    	}
    	renderFromColumnStaffIndex(selectedStaffColumnIndex);
    	scrollToNoteStop(command.getNoteStop());
    }
    
    public void undoDeleteGraceNoteStopCommand(DeleteGraceNoteStopCommand command) {
    	if (command.getNoteStop().getGracedNotes() == null) {
    		command.getNoteStop().setGracedNotes(new ArrayList<NoteStop>());
    	}
    	// The grace note goes back at its recorded position. This relies on the list holding at
    	// least that many entries, as it did before the delete.
    	command.getNoteStop().getGracedNotes().add(command.getOriginalGraceNoteStopPosition(), command.getGraceNoteStop());
    	
    	// render the song
    	int selectedStaffColumnIndex = getStaffColumnIndexContainingMeasureIndex(
    			song.getMeasureIndexContainingNoteStop(command.getNoteStop()));
    	selectedNoteStops.clear();
    	selectedGraceNoteStops.clear();
    	selectedGraceNoteStops.add(command.getGraceNoteStop());
    	renderFromColumnStaffIndex(selectedStaffColumnIndex);
    	scrollToNoteStop(command.getNoteStop());
    }
    
    /**
     * Removes the lyric boxes and the chord, dynamics and comment labels of the given stops from
     * the main layout. It also drops the chord, dynamics and comment entries from their maps.
     */
    private void removeLyricsChordsAndDynamicsForNoteStops(List<NoteStop> noteStops) {
    	for (NoteStop n : noteStops) {
    		if (noteStopLyricBoxMapping.containsKey(n)) {
	    		for (EditText txt : noteStopLyricBoxMapping.get(n)) {
	    			songEditingActivity.getMainLayout().removeView(txt);
	    		}
    		}
    		
    		TextView chordLabel = noteStopChordLabelMapping.get(n);
    		if (chordLabel != null) {
    			songEditingActivity.getMainLayout().removeView(chordLabel);
    			noteStopChordLabelMapping.remove(n);
    		}
    		
			TextView dynamicsLabel = noteStopDynamicsLabelMapping.get(n);
    		if (dynamicsLabel != null) {
    			songEditingActivity.getMainLayout().removeView(dynamicsLabel);
    			noteStopDynamicsLabelMapping.remove(n);
    		}
    		
			TextView commentLabel = noteStopCommentLabelMapping.get(n);
    		if (commentLabel != null) {
    			songEditingActivity.getMainLayout().removeView(commentLabel);
    			noteStopCommentLabelMapping.remove(n);
    		}
    	}
    }
    
    /**
     * Gets measure selected (found from selected note stops).
     * 
     * @return the selected measure or null if not found
     */
    public Measure getSelectedMeasure() {
    	// The last selected note stop takes precedence. A selected grace note is used only when no
    	// normal note stop is selected.
    	if (selectedNoteStops.size() > 0) {
    		return song.getMeasureContainingNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
    	} else if (selectedGraceNoteStops.size() > 0) {
    		return song.getMeasureContainingNoteStop(selectedGraceNoteStops.get(selectedGraceNoteStops.size() - 1));
    	} else {
    		return null;
    	}
    }
    
    /**
     * Checks if a note stop is beamed.
     * 
     * @param noteStop the note stop to check
     * @return true if the note stop is beamed
     */
    public boolean isNoteStopBeamed(NoteStop noteStop) {
    	// Staves without render info are skipped. Each layer is checked against its own beaming
    	// groups, using the stop's index inside that layer's list. Begin and end are both
    	// inclusive, so a group 2..4 covers indexes 2, 3 and 4.
    	for (UIMusicStaff musicStaff : musicStaves) {
    		MusicStaffRenderInfo musicStaffRenderInfo = musicStaff.getMusicStaffRenderInfo();
    		if (musicStaffRenderInfo == null) {
    			continue;
    		}
    		for (MeasureRenderInfo measureRenderInfo : musicStaffRenderInfo.getMeasureRenderInfos()) {
    			// layer 1
    			if (measureRenderInfo.getMeasure().getNoteStops().contains(noteStop)) {
    				int index = measureRenderInfo.getMeasure().getNoteStops().indexOf(noteStop);
    				for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups()) {
    					if (index >= beamingGroup.getBegin() && index <= beamingGroup.getEnd()) {
    						return true;
    					}
    				}
    			}
    			
    			// layer 2
    			if (measureRenderInfo.getMeasure().getNoteStops2().contains(noteStop)) {
    				int index = measureRenderInfo.getMeasure().getNoteStops2().indexOf(noteStop);
    				for (BeamingGroup beamingGroup : measureRenderInfo.getMeasureBeamingGroups2()) {
    					if (index >= beamingGroup.getBegin() && index <= beamingGroup.getEnd()) {
    						return true;
    					}
    				}
    			}
    		}
    	}
		return false;
    }
    
    public boolean canCopyLyrics() {
    	// copiedNoteStops is static, so the clipboard is shared by every renderer.
    	for (NoteStop noteStop : copiedNoteStops) {
    		if (noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Copy selected note stops.
     * 
     * @return true if there is one or more note stops copied
     */
    public boolean copySelectedNoteStops() {
    	copiedNoteStops.clear();
    	copiedNoteStops.addAll(selectedNoteStops);
    	
    	// Staff rows repeat the visible tracks, so the index modulo the track count picks the
    	// track. For example, with 3 visible tracks, staff 4 maps to track 1. The copied
    	// instrument keeps its previous value when nothing is copied or no staff is selected.
    	if (copiedNoteStops.size() > 0 && selectedStaffIndex != -1) {
    		int instrumentStaffIndex = selectedStaffIndex % song.getVisibleTracks().size();
    		copiedInstrument = ((NoteTrack) song.getVisibleTracks().get(instrumentStaffIndex)).getInstrument();
    	}
    	
    	return copiedNoteStops.size() > 0;
    }
    
    public boolean cutSelectedNoteStops() {
    	// Copying must come first, because deleting clears the selection that is being copied.
    	copySelectedNoteStops();
    	deleteSelectedNoteStops();
    	return copiedNoteStops.size() > 0;
    }
    
    /**
     * Gets num of lyrics of the copied note stops.
     * 
     * @return the num of lyrics
     */
    public int numOfLyricsOfCopiedNoteStops() {
    	// Only the first non-rest stop is inspected. The result is 0 when the clipboard is empty
    	// or holds only rests.
    	for (NoteStop noteStop : copiedNoteStops) {
    		if (!noteStop.isRestStop()) {
    			return noteStop.getLyrics().size();
    		}
    	}
    	return 0;
    }
    
    /**
     * Paste the copied note stops.
     * 
     * @param isPasteNotes true to paste the notes themselves
     * @param isPasteLyrics true to paste the lyrics
     * @param copyType the layer the pasted note stops are put on
     * @return false if nothing could be pasted
     */
    public boolean pasteCopiedNoteStops(boolean isPasteNotes, boolean isPasteLyrics, int copyType) {
    	if (copiedNoteStops.isEmpty()) {
    		return false;
    	}
    	
    	// Requires selectedStaffIndex >= 0. Java's % keeps the sign, so -1 would give -1 here.
    	int instrumentTrackIndex = selectedStaffIndex % song.getVisibleTracks().size();
    	Instrument selectedInstrument = ((NoteTrack) song.getVisibleTracks().get(instrumentTrackIndex)).getInstrument();
    	// Pasting is refused only when exactly one side is a drum track. Drum to drum and non-drum
    	// to non-drum are both allowed.
    	if (selectedInstrument != Instrument.DRUM && copiedInstrument == Instrument.DRUM || 
    			selectedInstrument == Instrument.DRUM && copiedInstrument != Instrument.DRUM) {
    		ShowMessageDialog.showMessage(songEditingActivity, songEditingActivity.getString(R.string.cannot_paste_from_to_drum));
    		return false;
    	}
    	
    	if (isPasteNotes) {
        	List<NoteStop> newPastedNoteStops = new ArrayList<NoteStop>();
        	for (NoteStop noteStop : copiedNoteStops) {
        		// Each paste builds new NoteStop objects from the clipboard entries, set on the
        		// requested layer.
        		NoteStop newNoteStop = new NoteStop(noteStop);
        		newNoteStop.setLayer((byte) copyType);
        		
        		// remove lyrics if not paste lyrics or if pasting to layer 2
        		if (!isPasteLyrics || copyType == 2) {
        			newNoteStop.getLyrics().clear();
        		}
        		
        		newPastedNoteStops.add(newNoteStop);
        	}
    		
    		// reset slurred to false
    		if (newPastedNoteStops.size() > 0) {
    			// Only the first pasted stop is reset, so it is not marked as slurred to whatever
    			// precedes the paste point.
    			newPastedNoteStops.get(0).setSlurred(false);
    		}
        	
    		addNoteStops(newPastedNoteStops);
    		
    		selectedNoteStops.clear();
    		selectedNoteStops.addAll(newPastedNoteStops);
    		
    		return newPastedNoteStops.size() > 0;
    	} else if (isPasteLyrics) {
    		// Only non-rest stops with exactly one lyric line contribute. Their text is then
    		// spread over the track in order.
    		List<String> oneLetterLyrics = new ArrayList<String>();
    		for (NoteStop noteStop : copiedNoteStops) {
    			if (!noteStop.isRestStop() && noteStop.getLyrics().size() == 1) {
    				oneLetterLyrics.add(noteStop.getLyrics().get(0));
    			}
    		}
    		
    		if (oneLetterLyrics.size() > 0) {
    			NoteTrack track = (NoteTrack) song.getVisibleTracks().get(instrumentTrackIndex);
    			List<Command> lyricCommands = new ArrayList<Command>();
    			int index = 0;
    			// Distribution starts at the last selected note stop, so a selection is required.
    			// Each non-rest stop takes the next lyric until the lyrics run out, and later
    			// stops are left unchanged. For example, with 3 lyrics and stops note, rest, note,
    			// note, note, the first three notes are changed and the fourth is not.
    			List<NoteStop> noteStops = track.getAllNoteStopsFromNoteStop(selectedNoteStops.get(selectedNoteStops.size() - 1));
    			for (int i = 0; i < noteStops.size(); i++) {
    				NoteStop noteStopIterator = noteStops.get(i);
    				if (!noteStopIterator.isRestStop() && index < oneLetterLyrics.size()) {
    					lyricCommands.add(new LyricChangeCommand(this, noteStopIterator, oneLetterLyrics.get(index), 0, true));
    					index++;
    				}
    			}
    			
    			// All lyric changes go into one compound command, so a single undo reverts the
    			// whole paste.
    			CompoundCommand compoundCommand = new CompoundCommand();
    			compoundCommand.setChildCommands(lyricCommands);
    			compoundCommand.execute();
    			addCommand(compoundCommand);
    		}
    		// Returns true even when no single-line lyric was found to paste.
    		return true;
    	} else {
    		return true;
    	}
    }
    
    public void addCommand(Command command) {
    	// Recording a new command discards the redo history. The contains check keeps a re-added
    	// command from appearing twice.
    	undoneCommands.clear();
    	if (!executedCommands.contains(command)) {
    		executedCommands.add(command);
    	}
    	songEditingActivity.setUndoable(true);
    	songEditingActivity.setRedoable(false);
    	songEditingActivity.setPageDirty(true);
    	
    	if (ApplicationData.autoSave) {
    		// keep the render staff size of song
    		float staffSize = song.getSongFormat().getStaffSize();
    		float staffHeight = song.getSongFormat().getStaffHeight();
    		float quarterNoteSpace = song.getSongFormat().getQuarterNoteSpace();
    		song.getSongFormat().setStaffSize(songEditingActivity.getOriginalStaffSize());
    		song.getSongFormat().setStaffHeight(songEditingActivity.getOriginalStaffHeight());
    		song.getSongFormat().setQuarterNoteSpace(songEditingActivity.getOriginalQuarterNoteSpace());
    		// save the song file
    		PersistenceProxy.getInstance().save(song, true);
    		// restore the render staff size of song
    		song.getSongFormat().setStaffSize(staffSize);
    		song.getSongFormat().setStaffHeight(staffHeight);
    		song.getSongFormat().setQuarterNoteSpace(quarterNoteSpace);
    	}
    }
    
    public void undoLastCommand() {
    	// Callers must only undo when executedCommands is non-empty, since the last element is
    	// read directly.
    	Command command = executedCommands.get(executedCommands.size() - 1);
    	command.undo();
    	executedCommands.remove(command);
    	undoneCommands.add(command);
    	songEditingActivity.setUndoable(executedCommands.size() > 0);
    	songEditingActivity.setRedoable(true);
    	songEditingActivity.setPageDirty(true);
    	// After a format change is undone or redone, the activity's stored original format is
    	// refreshed, so the next autosave uses it.
    	if (command instanceof SongChangeFormatCommand) {
    		songEditingActivity.updateOriginalSongFormat();
    	}
    	if (ApplicationData.autoSave) {
    		PersistenceProxy.getInstance().save(song, true);
    	}
    }
    
    public void redoLastCommand() {
    	// Callers must only redo when undoneCommands is non-empty.
    	Command command = undoneCommands.get(undoneCommands.size() - 1);
    	command.redo();
    	undoneCommands.remove(command);
    	executedCommands.add(command);
    	songEditingActivity.setUndoable(true);
    	songEditingActivity.setRedoable(undoneCommands.size() > 0);
    	songEditingActivity.setPageDirty(true);
    	if (command instanceof SongChangeFormatCommand) {
    		songEditingActivity.updateOriginalSongFormat();
    	}
    	if (ApplicationData.autoSave) {
    		PersistenceProxy.getInstance().save(song, true);
    	}
    }

    public UIMusicStaff getSelectedStaff() {
        return selectedStaff;
    }
    
    public boolean isTappedStaffSignature() {
    	return tappedStaffSignature;
	}

	public List<NoteStop> getSelectedNoteStops() {
		return selectedNoteStops;
	}
	public void setSelectedNoteStops(List<NoteStop> selectedNoteStops) {
		this.selectedNoteStops = selectedNoteStops;
	}
    
    public List<NoteStop> getPlayingNoteStops() {
		return playingNoteStops;
	}

	/**
     * Set the note stop being played.
     * 
     * @param playingNoteStops the note stop being played
     */
    public void setPlayingNoteStops(final List<NoteStop> playingNoteStops) {
    	// The existing list is refilled rather than replaced, so references already obtained from
    	// getPlayingNoteStops stay current. Passing null just clears it.
    	this.playingNoteStops.clear();
    	if (playingNoteStops != null) {
    		this.playingNoteStops.addAll(playingNoteStops);
    	}
    	// The handler is signalled only after the list is updated.
    	songPlayerHandler.obtainMessage(1).sendToTarget();
    }

	public List<NoteStop> getSelectedGraceNoteStops() {
		return selectedGraceNoteStops;
	}

	public void setSelectedGraceNoteStops(List<NoteStop> selectedGraceNoteStops) {
		this.selectedGraceNoteStops = selectedGraceNoteStops;
	}

	public Song getSong() {
		return song;
	}
	public void setSong(Song song) {
		this.song = song;
	}

	public int getSelectedSingleNoteIndex() {
		return selectedSingleNoteIndex;
	}

	public SingleNote getSelectedSingleNote() {
		return selectedSingleNote;
	}
	public void setSelectedSingleNote(SingleNote selectedSingleNote) {
		this.selectedSingleNote = selectedSingleNote;
	}

	public NoteStop getNoteStopContainSelectedSingleNote() {
		return noteStopContainSelectedSingleNote;
	}
	public void setNoteStopContainSelectedSingleNote(
			NoteStop noteStopContainSelectedSingleNote) {
		this.noteStopContainSelectedSingleNote = noteStopContainSelectedSingleNote;
	}

	public boolean isTouchedBeforeSelectedNoteStop() {
		return touchedBeforeSelectedNoteStop;
	}
	
	/**
	 * Calculate the padding top of brace.
	 * 
	 * @param staffHeight the height of staff lines
	 * @param numStaffLines the num of staff lines
	 * @return the padding top
	 */
	private float calculateBracePaddingTop(float staffHeight, int numStaffLines) {
		// The result depends only on the line count. For example, 5 lines gives -2.5.
		return -0.5f * numStaffLines;
	}
}
