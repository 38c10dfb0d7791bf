/*
 * Toggles concert pitch for the song and moves each transposing-instrument track to match. Execute
 * builds one transpose command per track whose instrument semitone is nonzero, using the flag
 * before it flips. It then flips the flag, resets each track's transposing semitone, and runs the
 * commands. Undo flips the flag back and undoes those same commands.
 */
package com.sc.scorecreator.command.song;

import com.sc.scorecreator.command.Command;
import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.MusicInstruments;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;

import java.util.ArrayList;
import java.util.List;

public class SongUseConcertPitchCommand extends SongCommand {
	private List<Command> trackChangKeyCommands;

	public SongUseConcertPitchCommand(Song song) {
		super(song);
	}

	// changes song's field and tracks transposingSemitones
	private void changeUseConcertPitch() {
		song.setUseConcertPitch(!song.isUseConcertPitch());
		// set tracks to sound its specified instrument tone (or so)
		for (NoteTrack track : song.getTracks()) {
			// With concert pitch on, every track's semitone becomes 0; otherwise it is the
			// instrument's own value.
			track.setTransposingSemitone(song.isUseConcertPitch() ? 0 :
				MusicInstruments.getTransposingSemitoneForInstrument(track.getInstrument()));
		}
	}
	
	@Override
	public void execute() {
		trackChangKeyCommands = new ArrayList<>();
		
		Accidental acc = song.getSongAccidental();
		
		// collect a transpose command for each transposing instrument track
		for (NoteTrack track : song.getTracks()) {
			int sem = MusicInstruments.getTransposingSemitoneForInstrument(track.getInstrument());
			if (sem == 0) continue;
			
			// For example, with sem -2 this is true while concert pitch is on, and with sem +2 it
			// is true while concert pitch is off.
			boolean blPropTransposeTone = (song.isUseConcertPitch() && sem < 0) ||
					(!song.isUseConcertPitch() && sem > 0);
			
			// While concert pitch is still on, the target is the song tone shifted by -sem, for
			// example up 2 semitones when sem is -2. Otherwise it is the song tone itself.
			Command cmd = track.getTransposeCommand(
					song.isUseConcertPitch() ? MusicTheoryHelper.getTransposedTone(song.getTone(), -sem, acc) :
						song.getTone(), true, false, blPropTransposeTone);
			trackChangKeyCommands.add(cmd);

			// Only the last track's result remains after the loop.
			commandResult = cmd.getCommandResult();
		}
		
		// The flag flips only after the commands are built, because their target tone reads the
		// value before the flip.
		changeUseConcertPitch();
		
		// Do the track commands
		for (Command cmd : trackChangKeyCommands) {
			cmd.execute();
		}
	}

	@Override
	public void undo() {
		// restore
		changeUseConcertPitch();
		
		// Undo the track commands
		for (Command cmd : trackChangKeyCommands) {
			cmd.undo();
		}
	}
	
	@Override
	public void redo() {
		execute();
	}
	
}
