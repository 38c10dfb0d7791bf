/*
 * Records live MIDI input into per-track lists, timed by a SongPlayer64's playback time minus a
 * fixed offset. onMidiMessage first forwards note, controller, pitch-bend and aftertouch messages
 * to the optional PlayerRef. While recording, a note-on opens a NoteEvent tracked in openNotes, a
 * note-off closes open notes of that pitch, and the other three types go to controlEvents. The
 * track index is the player's current track count, so input lands one past the existing tracks,
 * and ensureTrack grows tracks and controlEvents in step. When that count changes, getElapsedTime
 * closes notes opened under the old count at the last time it saw.
 */
package app.ui3;

import ha.ClipTimeMapper;
import app.compat.TypedWrapper;
import app.model.MidiMessage;
import app.model.NoteEvent;
import com.sc.scorecreator.render.helper.SongPlayer64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NoteRecorder {
	public final TypedWrapper owner;
	public final ArrayList tracks = new ArrayList();
	public final ArrayList controlEvents = new ArrayList();
	public final ArrayList openNotes = new ArrayList();
	public final long offset;
	public ClipTimeMapper output;
	public PlayerRef playback;
	public boolean recording = true;
	public long rangeStart = -1L;
	public long rangeEnd = -1L;
	public int lastTrackCount;
	public long lastTime;

	public NoteRecorder(long offset, TypedWrapper owner) {
		this.offset = offset;
		this.owner = owner;
	}
	
	public void addControlEvent(int pitch,long tick, int midi) {
		// Events more than 120 ticks before zero are dropped, and later negative ticks are clamped
		// to 0; for example, -50 is recorded at 0.
		if (tick < -120) {
			return;
		}
		
		// Each such event gets a fixed 120-tick length on channel 9, which is MIDI's percussion
		// channel when channels are counted from zero.
		NoteEvent note = new NoteEvent((int)Math.max(0, tick), 120, pitch & 127, midi);
		note.channel = 9;
		((List)this.tracks.get(this.ensureTrack())).add(note);
	}

	public void closeNote(StaffState open, long endTick) {
		// notes last at least 30 ticks
		long closeTime = Math.max(((StaffState)open).controller.tick + 30L,endTick);
		// For example, a note opened at 1000 and closed at 1010 gets duration 30, not 10.
		open.controller.duration = (int)(closeTime - open.controller.tick);
		this.openNotes.remove(open);
	}

	public void closeNotes(int pitch, long endTick) {
		// The loop runs over a copy because closeNote removes entries from openNotes.
		Iterator it = (new ArrayList(this.openNotes)).iterator();

		while (it.hasNext()) {
			StaffState open = (StaffState)it.next();
			if (open.controller.pitch == pitch) {
				this.closeNote(open, endTick);
			}
		}

	}

	public int ensureTrack() {
		// The player's track count is one past its last track. For example, 3 player tracks give
		// index 3, so at least 4 lists exist on return.
		int requiredIndex = this.getTrackCount();

		while (this.tracks.size() <= requiredIndex) {
			this.tracks.add(new ArrayList());
			this.controlEvents.add(new ArrayList());
		}

		return requiredIndex;
	}

	public long getElapsedTime() {
		SongPlayer64 player = (SongPlayer64)this.owner.value;
		// This is negative while playback is still before offset. Note-on and control events are
		// skipped then, but note-offs still close notes.
		long currentTime = player.getPlaybackTime() - this.offset;
		int currentTrackCount = this.getTrackCount();
		if (currentTrackCount != this.lastTrackCount) {
			Iterator it = (new ArrayList(this.openNotes)).iterator();

			while (it.hasNext()) {
				StaffState open = (StaffState)it.next();
				// Notes opened under a different track count are closed at the previous call's
				// time, which is never negative.
				if (open.staffIndex != currentTrackCount) {
					this.closeNote(open, this.lastTime);
				}
			}

			this.lastTrackCount = currentTrackCount;
		}

		this.lastTime = Math.max(0L, currentTime);
		return currentTime;
	}

	public int getTrackCount() {
		SongPlayer64 player = (SongPlayer64)this.owner.value;
		synchronized(player.tracks) {
			return Math.max(0, player.tracks.size());
		}
	}

	public void onMidiMessage(int command, int pitch, int midi) {
		// Masking keeps the status nibble and drops the channel; for example, 0x93 (a note-on on
		// channel 3) gives 144.
		int messageType = command & 240;
		// a note-on with velocity 0 is a note-off
		if (messageType == 144 && midi == 0) {
			messageType = 128;
		}

		if (this.playback != null && (messageType == 128 || messageType == 144 || messageType == 176 || messageType == 224 || messageType == 160)) {
			this.playback.player.sendMidi(this.playback.songIndex,messageType, pitch, midi);
		}

		if (this.recording) {
			long currentTime = this.getElapsedTime();
			int currentTrackIndex = this.ensureTrack();
			if (messageType == 144) {
				// A note already sounding at this pitch is closed first, so a repeated key never
				// leaves two open notes of one pitch.
				this.closeNotes(pitch, currentTime);
				if (currentTime >= 0L) {
					// The length stays 0 until closeNote sets it. Velocity is clamped to 1..127,
					// but velocity 0 never reaches here because it was turned into a note-off
					// above.
					NoteEvent note = new NoteEvent((int)currentTime, 0, pitch & 127, Math.max(1, Math.min(127, midi)));
					((List)this.tracks.get(currentTrackIndex)).add(note);
					StaffState open = new StaffState();
					open.staffIndex = currentTrackIndex;
					open.controller = note;
					this.openNotes.add(open);
					return;
				}
			} else {
				if (messageType == 128) {
					this.closeNotes(pitch, currentTime);
					return;
				}
				// 176, 224 and 160 are the MIDI control-change, pitch-bend and
				// polyphonic-aftertouch status bytes.
				if ((messageType == 176 || messageType == 224 || messageType == 160) && currentTime >= 0L) {
					((List)this.controlEvents.get(currentTrackIndex)).add(new MidiMessage((int)currentTime, messageType, pitch & 127, midi & 127));
				}
			}

		}
	}
}
