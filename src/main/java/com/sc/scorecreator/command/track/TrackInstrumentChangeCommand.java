/*
 * Changes a track's instrument together with its transposing semitone. Outside concert pitch,
 * execute compares the old and new instruments' transposing semitones. If they differ, it gets a
 * transpose command from the track that moves its key by the difference, runs it, and only then
 * sets the instrument and transposing value. Undo goes in reverse order: it restores the old
 * instrument, then undoes the transpose. redo reruns execute.
 */
package com.sc.scorecreator.command.track;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.MusicInstruments;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.Tone;

public class TrackInstrumentChangeCommand extends Command {

	Instrument modifiedInstrument;
	Instrument originalInstrument;
	
	Song song;
	NoteTrack track;
	Command trackTransposeCmd;
	
	
	
	public TrackInstrumentChangeCommand(Song song,NoteTrack track,Instrument modifiedInstrument) {
		super();
		this.song = song;
		this.track = track;
		this.modifiedInstrument = modifiedInstrument;
	}
	
	public void setInstrument(Instrument instrument){
		track.setInstrument(instrument);
		
		if(song.isUseConcertPitch()){
			// In concert pitch mode no transposition is stored, whatever the instrument.
			track.setTransposingSemitone(0);
		}else{
			//不是全谱模式的话，就要根据新的乐器来调整移调值
			int transposingSemitone = MusicInstruments.getTransposingSemitoneForInstrument(instrument);
			
			track.setTransposingSemitone(transposingSemitone);
		}
		
	}
	
	@Override
	public void execute() {
		// Read at execute time rather than in the constructor, so it is the instrument the track
		// has when the command runs.
		originalInstrument = track.getInstrument();
		
		if(!song.isUseConcertPitch()){
			int origInstrumentTransposSemitone = MusicInstruments.getTransposingSemitoneForInstrument(originalInstrument);
			int modifiedInstrumentTransposSemitone = MusicInstruments.getTransposingSemitoneForInstrument(modifiedInstrument);
			
			// Example: an old instrument value of 0 and a new one of -2 give a distance of 2, so
			// the key is transposed by 2 and isHigher is true.
			int transposingDistance = origInstrumentTransposSemitone - modifiedInstrumentTransposSemitone;
			if(transposingDistance != 0){
				boolean isHigher = transposingDistance > 0;
				
				Tone trackCurrentTone = track.getTone();
				Tone transposedToneTone = MusicTheoryHelper.getTransposedTone(trackCurrentTone,transposingDistance,song.getSongAccidental());
				
				trackTransposeCmd = track.getTransposeCommand(transposedToneTone, true, false,isHigher);
				// The result is read from the transpose command before that command executes.
				commandResult = trackTransposeCmd.getCommandResult();
			}
		}
		
		
		//要在计算调性的音符移调操作之后，设置移调值。
		if(trackTransposeCmd != null){
			trackTransposeCmd.execute();
		}
		
		setInstrument(modifiedInstrument);
	}

	@Override
	public void undo() {
		setInstrument(originalInstrument);
		
		//要在设置移调值操作之后，调整音符的高低
		if(trackTransposeCmd != null){
			// Runs only if execute built a transpose command, meaning the two instruments'
			// transposing semitones differed outside concert pitch.
			trackTransposeCmd.undo();
		}
	}

	@Override
	public void redo() {
		execute();
	}

}
