/*
 * Turns a Song into a Standard MIDI File and appends the bytes to a list the caller supplies. The
 * constructor takes the song's processed, flattened form and gives every repeated measure object
 * in a track its own copy. write() emits the MThd header, then a conductor track with the song
 * name and the time signature, key and tempo events taken from the track with the most measures,
 * then one MTrk chunk per flattened track. Each track's note stops go through grace-note
 * splitting, tie merging, dynamics and slur handling and ornament expansion. They become
 * timestamped note-on, note-off and lyric events, which are sorted and turned into delta times.
 * The playback flags change velocities and note lengths, so they must be set before write().
 */
package com.sc.scorecreator.export;

import com.sc.scorecreator.model.music.Accidental;
import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Dynamics;
import com.sc.scorecreator.model.music.GradualChange;
import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MusicInstruments;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.OctaveSign;
import com.sc.scorecreator.model.music.Ornament;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.SlurType;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.model.music.Timing;
import com.sc.scorecreator.model.music.Tone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * All output goes through writeArray into m_Data. Each chunk body is built in a local list first,
 * because its 4-byte length has to be written before the body.
 */
public class MIDIWriter implements ISongWriter{

	/**
	 * Written as the header's division. It is also used to convert beats and 1920ths to ticks.
	 * tick1920th in getEventsForTrack is this value integer-divided by
	 * NUM_OF_1920THS_PER_QUARTER_NOTE, so a smaller value gives zero ticks per 1920th.
	 */
	short m_TicksPerQuarterNote = 480;
	
	/**
	 * When true, the note-off of each note in the last stop of each voice is placed 100000 ticks
	 * after that stop starts.
	 */
	boolean m_PlayInfinitive = false;
	/**
	 * When true, processDynamicsArticulationsAndSlurs is skipped, and a note's
	 * getPlayingNumberOf1920ths (when not -1) replaces the stop's holding length.
	 */
	boolean m_Playback = false;
	
	Song m_Song;
	/**
	 * Caller-owned sink; this class only appends to it.
	 */
	List<Byte> m_Data;
	
	/**
	 * All track chunks and conductor events are built from this flattened song, not from m_Song's
	 * tracks.
	 */
	Song m_FlattenedSong;
	
	public MIDIWriter(Song song, List<Byte> data){
		m_Song = song;
		m_Data = data;
		// The measures of the flattened tracks are changed in place below, and note stops are
		// changed later during write().
		Song processedSong = m_Song.getProcessedSong();
		m_FlattenedSong = processedSong.getFlattenedSong();
	
		//A measure object that appears more than once in a track is replaced by a copy for each repetition
		for(NoteTrack t : m_FlattenedSong.getTracks()){
			List<Measure> mm = t.getMeasures();
			List<Measure> mm2 = new ArrayList<Measure>();
			for(int i = 0; i < mm.size(); ++i){
				Measure m = mm.get(i);
				
				Measure cm = null;
				// Looks back for the same object (identity ==), so measures that are merely equal
				// are kept. Example: [A, B, A, A] becomes [A, B, copy of A, copy of A], with the
				// first occurrence kept and each later one copied separately. The look-back makes
				// the loop quadratic in the number of measures.
				if(i > 0){
					for(int j = i - 1; j >= 0; --j){
						 Measure pm = mm.get(j);
						 if(m == pm){
							 cm = new Measure(m);
							 break;
						 }
					}
				}
								
				if(cm!=null){
					mm2.add(cm);
				}else{
					mm2.add(m);
				}
			}
			// The list returned by getMeasures is rewritten through clear/addAll rather than
			// replaced.
			mm.clear();
			mm.addAll(mm2);
		}		
	}
	
	/**
	 * Encodes a MIDI variable-length quantity: 7 bits per byte, most significant group first, high
	 * bit set on every byte except the last. The groups are packed in reverse into an int, so
	 * values up to 0x0FFFFFFF fit. Example: 200 (0xC8) packs to 0x4881 and is emitted as 0x81,
	 * 0x48. Zero gives the single byte 0x00. A negative value skips the loop and yields only its
	 * low 7 bits.
	 */
	private List<Byte> getVariableLengthValue(int value){
		List<Byte> l = new ArrayList<Byte>();
		
		//Pack the 7-bit groups into an int, most significant group in the lowest byte
        int outPutBitsArray = 0;
        
        //Keep the lowest 7 bits
        outPutBitsArray = value;
        outPutBitsArray = outPutBitsArray & 0x7F;
        
        //While there are more bytes to process
        while((value >>= 7) > 0){
            //Shift array left 8 bits to make space for new byte
            outPutBitsArray = outPutBitsArray << 8;
            //Continue-bit set
            int b = (value & 0x7F) | 0x80;
            //Add byte window to output bits array
            outPutBitsArray = outPutBitsArray | b;
        }
        
        // Create byte out of the bits in the bits array (window size 1 byte)
        byte b = (byte)outPutBitsArray;
        l.add(b);
 
        // Add all bytes that have the continue-bit set
        while((b & 0x80) == 0x80){
            outPutBitsArray = outPutBitsArray >> 8;
            l.add((byte)outPutBitsArray);
            b = (byte)outPutBitsArray;
        }
		return l;
	}
	
	/**
	 * Emits exactly one byte per char, so callers can use str.length() as the byte count.
	 */
	private List<Byte> stringToAscii(String str){
		List<Byte> l = new ArrayList<Byte>();
		for(int i = 0; i < str.length(); ++i){
			char c = str.charAt(i);
			//Replace typographic quotes with plain ones
			if(c == '\u2018' || c== '\u2019')c='\'';
			if(c == '\u201c' || c== '\u201d')c='\"';
			//Ascii
			Byte b = (byte)c;
			if(b < 0x20)b=0x20;
			l.add(b);
		}
		return l;
	}
	
	/**
	 * MIDI stores multi-byte numbers high byte first. This writes the 2-byte form used in the
	 * header fields.
	 */
	private List<Byte> getByteInBigEndienForShort(short value){
		List<Byte> l = new ArrayList<Byte>();
		l.add((byte) ((value >> 8) & 0xFF));
		l.add((byte) ((value >> 0) & 0xFF));
		return l;
	}
	
	/**
	 * The 4-byte big-endian form, used for chunk lengths.
	 */
	private List<Byte> getByteInBigEndienForInt(int value){
		List<Byte> l = new ArrayList<Byte>();

		//Convert int n to byte array
		Byte b4 = (byte) ((value >> 0) & 0xFF);
		Byte b3 = (byte) ((value >> 8) & 0xFF);
		Byte b2 = (byte) ((value >> 16) & 0xFF);
		Byte b1 = (byte) ((value >> 24) & 0xFF);
		l.add(b1);
		l.add(b2);
		l.add(b3);
		l.add(b4);
		
		return l;
	}
	
	private void writeArray(List<Byte> l){
		for(byte b : l){
			m_Data.add(b);
		}
	}
	
	/**
	 * Writes the 14-byte header: "MThd", length 6, format, track count and division.
	 */
	private void writeHeader(){
		//Chunk Type(MThd), 4byte
		writeArray(stringToAscii("MThd"));
		//Size, 4 byte
		writeArray(getByteInBigEndienForInt(6));
		// Format 1 means several tracks played at the same time. Track 0 holds only tempo, time
		// signature and key.
		writeArray(getByteInBigEndienForShort((short) 0x01));
		// Counts the song's tracks plus one for the conductor track written by writeTrack0.
		writeArray(getByteInBigEndienForShort((short) (m_Song.getTracks().size() + 1)));
		writeArray(getByteInBigEndienForShort(m_TicksPerQuarterNote));
	}
	
	private void writeTrack0(){
		//track chunk id MTrk
		writeArray(stringToAscii("MTrk"));
		List<Byte> data = new ArrayList<Byte>();
		
		//Delta time
		data.add((byte) 0);
		
		//Metadata: track name
		data.add((byte) 0xFF);
		data.add((byte) 0x03);
		// The length byte equals the number of name bytes, because stringToAscii emits one byte
		// per char.
		data.add((byte) m_Song.getName().length());
		data.addAll(stringToAscii(m_Song.getName()));
		
		// Picks the track with the most measures; on a tie the earlier track wins. Its measures
		// are the timeline for every conductor event.
		NoteTrack longestTrack = null;
		for(NoteTrack noteTrack : m_FlattenedSong.getTracks()){
			if(longestTrack == null ||
					longestTrack.getMeasures().size() < noteTrack.getMeasures().size()){
				longestTrack = noteTrack;
			}
		}
		// With no tracks or no measures, the conductor track holds only the name and the
		// end-of-track event (delta 0, FF 2F 00).
		if(longestTrack == null || longestTrack.getMeasures().size() == 0){
			data.add((byte) 0x00);
			data.add((byte) 0xFF);
			data.add((byte) 0x2F);
			data.add((byte) 0x00);
			writeArray(getByteInBigEndienForInt(data.size()));
			writeArray(data);
			return;
		}
		
		
		Accidental accidental = m_Song.getSongAccidental();
		// The key signature is transposed by the semitones of the longest track's instrument
		// whenever that value is nonzero, using the song's accidental preference.
		int adding = MusicInstruments.getTransposingSemitoneForInstrument(longestTrack.getInstrument());
	
		//MetaData: time signature & key signature
		
		//Construct a list containing all time signature change / key change / tempo change events
		List<Event> events = new ArrayList<Event>();
		// Measures were checked above, so this reads the first measure's time signature.
		TimeSignature ts = longestTrack.getMeasures().size()>0? longestTrack.getMeasures().get(0).getTimeSignature():m_Song.getTimeSignature();
		
		
		//Anyhow, we would write time signature, tone and tempo at 0
		TimeSignatureChangeEvent timeSignatureChangeEvent = new TimeSignatureChangeEvent();
		timeSignatureChangeEvent.delta=0;
		timeSignatureChangeEvent.timeSignature = ts;
		events.add(timeSignatureChangeEvent);

		// The starting key comes from the first measure, transposed like all later key changes.
		Tone tone = longestTrack.getMeasures().get(0).getTone();
		if(adding != 0){
			tone = MusicTheoryHelper.getTransposedTone(tone, adding, accidental);
		}
		KeySignatureChangeEvent keySignatureChangeEvent = new KeySignatureChangeEvent();
		keySignatureChangeEvent.delta=0;
		keySignatureChangeEvent.tone = tone;
		events.add(keySignatureChangeEvent);
		
		TempoChangeEvent tempoChangeEvent = new TempoChangeEvent();
		tempoChangeEvent.delta = 0;
		tempoChangeEvent.tempo = m_Song.getTempo();
		events.add(tempoChangeEvent);
		
		if(longestTrack.getMeasures().size()>0){
			Measure prevMeasure = longestTrack.getMeasures().get(0);
			// Accumulates the beat length of each previous measure, so delta is the absolute start
			// tick of measure i. Example: if getDurationInBeat gives 4.0 for the first measure,
			// measure 1 starts at 4 * 480 = 1920. The float sum is truncated to int each time.
			float numOfBeatsToNow = 0.0f;
			for(int i = 1; i < longestTrack.getMeasures().size(); ++i){
				numOfBeatsToNow += prevMeasure.getTimeSignature().getDurationInBeat();
				int delta = (int) (numOfBeatsToNow * m_TicksPerQuarterNote);
				Measure currM = longestTrack.getMeasures().get(i);
				
				//Check for time signature change
				if(!currM.getTimeSignature().equals(prevMeasure.getTimeSignature())){
					TimeSignatureChangeEvent tsce = new TimeSignatureChangeEvent();
					tsce.delta = delta;
					tsce.timeSignature = currM.getTimeSignature();
					events.add(tsce);
				}
				
				//Check for key signature change
				if(currM.getTone() != prevMeasure.getTone()){
					tone = currM.getTone();
					if(adding != 0){
						tone = MusicTheoryHelper.getTransposedTone(tone, adding, accidental);					
					}
					keySignatureChangeEvent = new KeySignatureChangeEvent();
					keySignatureChangeEvent.delta = delta;
					keySignatureChangeEvent.tone = tone;
					events.add(keySignatureChangeEvent);
				}
				
				//Check for tempo change
				if(currM.getTempo() != prevMeasure.getTempo()){
					TempoChangeEvent tce = new TempoChangeEvent();
					tce.delta= delta;
					tce.tempo = currM.getTempo();
					events.add(tce);
				}
				
				prevMeasure = currM;
			}
		}
		
		//Sort the events
		Collections.sort(events, new Comparator<Event>(){
			@Override
			public int compare(Event o1, Event o2) {
				return o1.delta - o2.delta;
			}
		});
		
		//Write the events with deltas relative to the previous event
		for(int i = 0; i < events.size(); ++i){
			Event e = events.get(i);
			int delta = e.delta;
			if(i > 0){
				float f = e.delta - events.get(i-1).delta;
				delta = (int) f;
			}
			if(e instanceof TimeSignatureChangeEvent){
				TimeSignatureChangeEvent tsce = (TimeSignatureChangeEvent)e;
				
				TimeSignature tts = tsce.timeSignature;
				
				data.addAll(getVariableLengthValue(delta));
				data.add((byte) 0xFF);
				data.add((byte) 0x58);
				data.add((byte) 0x04);
				// Meta event FF 58 04: numerator, the denominator as a power of two, then clocks
				// per click and 32nds per quarter.
				data.add((byte) tts.getNumerator());
				data.add(tts.getDenominatorLog());
				data.add((byte) 24); //MIDI clocks per metronome click
				data.add((byte) 8); //32nd notes per quarter note
			}else if(e instanceof KeySignatureChangeEvent){
				KeySignatureChangeEvent ksce = (KeySignatureChangeEvent)e;
				Tone ttone = ksce.tone;
			
				data.addAll(getVariableLengthValue(delta));
				data.add((byte) 0xFF);
				data.add((byte) 0x59);
				data.add((byte) 0x02);
				// Meta event FF 59 02: sharps/flats count from the helper, then 0 for a major
				// mode.
				data.add((byte) MusicTheoryHelper.getKeySignatureNumber(ttone));
				data.add((byte) 0);
			}else if(e instanceof TempoChangeEvent){
				TempoChangeEvent tce = (TempoChangeEvent)e;
				
				data.addAll(getVariableLengthValue(delta));
				data.add((byte) 0xFF);
				data.add((byte) 0x51);
				data.add((byte) 0x03);
				
				//BPM to microseconds per quarter note conversion
				int b = 1000 * 1000 * 60 / ((int)tce.tempo);
				
				int temp = b;
				//Split into 3 bytes, written most significant first
				int tempB1 = temp % 256;
				temp /= 256;
				int tempB2 = temp % 256;
				temp /= 256;
				int tempB3 = temp % 256;
				data.add((byte)tempB3);
				data.add((byte)tempB2);
				data.add((byte)tempB1);
			}
		}

		//End of track
		data.add((byte) 0x00);
		data.add((byte) 0xFF);
		data.add((byte) 0x2F);
		data.add((byte) 0x00);

		int length = data.size();
		writeArray(getByteInBigEndienForInt(length));
		writeArray(data);
	}

	/**
	 * Counts how many earlier positions hold the very same NoteStop object (==). Example: list [X,
	 * Y, X, X] with startFrom 3 returns 2. Used to pick the lyric verse for a repeated stop.
	 */
	private int countNumberOfRepeatedTimesBefore(List<NoteStop> l, int startFrom){
		NoteStop n = l.get(startFrom);
		int c = 0;
		for(int i = startFrom - 1; i >= 0; --i){
			NoteStop ns = l.get(i);
			if(ns==n)c++;
		}
		return c;
	}
	
	/**
	 * Writes one MTrk chunk: channel prefix, track and instrument names, program change, then all
	 * note and lyric events for the track.
	 */
	private void writeTrack(NoteTrack track){
		//track chunk id MTrk
		writeArray(stringToAscii("MTrk"));
		List<Byte> data = new ArrayList<Byte>();
		
		//Calculate the channel id
		int channelId = 0;
		if(track.getInstrument() == Instrument.DRUM){
			channelId = 9;
		}else{
			//Skip channel 9, which is reserved for drums
			int index = m_FlattenedSong.getTracks().indexOf(track);
			if(index >= 9)index++;
			channelId = index;
			// A track with no channel left still gets a chunk holding only end-of-track.
			if(channelId > 15){ //MIDI has only 16 channels
				data.add((byte) 0x00);
				data.add((byte) 0xFF);
				data.add((byte) 0x2F);
				data.add((byte) 0x00);
				writeArray(getByteInBigEndienForInt(data.size()));
				writeArray(data);
				return;
			}
		}
		
		//Setup channel id
		
		//Delta time
		data.add((byte) 0);
		//Event type channel
		data.add((byte)0xFF);
		// FF 20 01 is the MIDI channel prefix meta event, which ties the following meta events to
		// channelId.
		data.add((byte)0x20);
		//Data length
		data.add((byte)0x01);
		//Value
		data.add((byte)channelId);
		
		data.add((byte)0x00);
		data.add((byte)0xFF);
		data.add((byte)0x03);
		// When track names are hidden, zero-length name events are still written.
		String s = m_Song.isShowTrackNames() ? MusicInstruments.getInstrumentName(track.getInstrument()) : "";
		data.add((byte)s.length());
		data.addAll(stringToAscii(s));
		
		data.add((byte)0x00);
		data.add((byte)0xFF);
		// FF 04 is the instrument-name meta event, written with the same string.
		data.add((byte)0x04);
		data.add((byte)s.length());
		data.addAll(stringToAscii(s));

		//Delta time
		data.add((byte)0x00);
		//Event
		data.add((byte)(0xC0 |channelId));
		data.add((byte)(MusicInstruments.getMidiProgramIndex(track.getInstrument())-1));
		
		//Main notes
		//Sort all events
		List<Event> allEvents = getEventsForTrack(track, channelId);
		// Deltas are already computed by getEventsForTrack. Each channel message is written as 3
		// full bytes, with the status byte repeated every time.
		for(Event event : allEvents){
			data.addAll(getVariableLengthValue(event.delta));
			if(event.msg instanceof MidiMessage){
				MidiMessage msg = (MidiMessage)event.msg;
				data.add(msg.eventTypeAndChanel);
				data.add(msg.param1);
				data.add(msg.param2);
			}else if(event.msg instanceof LyricMessage){
				LyricMessage l = (LyricMessage) event.msg;
				//Event Type
				data.add((byte)0xFF);
				data.add((byte)0x05);
				// The lyric's length is a variable-length quantity; len was taken from the same
				// string that produced data.
				data.addAll(getVariableLengthValue(l.len));
				data.addAll(l.data);
			}
		}
		
		//EOF
		data.add((byte) 0x00);
		data.add((byte) 0xFF);
		data.add((byte) 0x2F);
		data.add((byte) 0x00);

		int length = data.size();
		writeArray(getByteInBigEndienForInt(length));
		writeArray(data);
	}
	
	/**
	 * Searches the measures in order for the stop, using contains (equals). It checks both voices
	 * and the grace notes attached to any stop in them, and returns the first matching measure's
	 * clef. Rest stops created in getEventsForTrack are in no measure and fall back to the track
	 * clef. Each call scans the whole track.
	 */
	private Clef getClefForNoteStop(NoteStop n, NoteTrack track){
		for(Measure m : track.getMeasures()){
			if(m.getNoteStops().contains(n)){
				return m.getClef();
			}
			if(m.getNoteStops2().contains(n)){
				return m.getClef();
			}
			for(NoteStop nn : m.getNoteStops()){
				if(nn.getGracedNotes()!= null &&
						nn.getGracedNotes().contains(n)){
					return m.getClef();
				}
			}
			for(NoteStop nn : m.getNoteStops2()){
				if(nn.getGracedNotes()!= null &&
						nn.getGracedNotes().contains(n)){
					return m.getClef();
				}
			}

		}
		return track.getClef();
	}
	
	/**
	 * Builds the sorted event list for both voices of a track, with delta set on every event. Note
	 * stops from the flattened song have their lengths, velocities and hold lengths changed along
	 * the way.
	 */
	private List<Event> getEventsForTrack(NoteTrack track, int channelId){
		List<Event> l = new ArrayList<Event>();
		
		List<NoteStop> noteStops = new ArrayList<NoteStop>();
		for(Measure m : track.getMeasures()){
			// An empty measure becomes one rest as long as its time signature, so the following
			// measures keep their tick positions.
			if(m.getNoteStops().size() == 0){
				NoteStop n = NoteStop.initAsRestNote();
				n.setOverridenNumOf1920ths(m.getTimeSignature().getNumOf1920ths());
				noteStops.add(n);
				continue;
			}
			noteStops.addAll(m.getNoteStops());
		}
	
		//Process grace notes
		List<NoteStop> processedStops = new ArrayList<NoteStop>();
		for(NoteStop n : noteStops){
			if(n.getGracedNotes() != null && 
					n.getGracedNotes().size() > 0){
				//Calculuate 1920th for grace note stop
				NoteStop firstGraceNote = n.getGracedNotes().get(0);
				int graceNote19th = MusicTheoryHelper.getNumOf1920thsTakenByGraceNoteStop(n, firstGraceNote.getGraceNoteType());
				n.setOverridenNumOf1920ths((short) (n.getNumOf1920ths() - graceNote19th));
				int graceNote19th2 = graceNote19th / n.getGracedNotes().size();
				for(NoteStop g : n.getGracedNotes()){
					g.setOverridenNumOf1920ths((short) (graceNote19th2));
				}
				
				processedStops.addAll(n.getGracedNotes());
				processedStops.add(n);
			}else{
				processedStops.add(n);
			}
		}
		noteStops = processedStops;
		
		// The second voice (getNoteStops2) gets the same rest filling and grace handling as the
		// first.
		List<NoteStop>  noteStops2 = new ArrayList<NoteStop>();
		for(Measure m : track.getMeasures()){
			if(m.getNoteStops2().size() == 0){
				NoteStop n = NoteStop.initAsRestNote();
				n.setOverridenNumOf1920ths(m.getTimeSignature().getNumOf1920ths());
				noteStops2.add(n);
				continue;
			}
			noteStops2.addAll(m.getNoteStops2());
		}
		
		//Process grace notes
		processedStops = new ArrayList<NoteStop>();
		for(NoteStop n : noteStops2){
			if(n.getGracedNotes() != null && 
					n.getGracedNotes().size() > 0){
				//Calculuate 1920th for grace note stop
				NoteStop firstGraceNote = n.getGracedNotes().get(0);
				int graceNote19th = MusicTheoryHelper.getNumOf1920thsTakenByGraceNoteStop(n, firstGraceNote.getGraceNoteType());
				n.setOverridenNumOf1920ths((short) (n.getNumOf1920ths() - graceNote19th));
				int graceNote19th2 = graceNote19th / n.getGracedNotes().size();
				for(NoteStop g : n.getGracedNotes()){
					g.setOverridenNumOf1920ths((short) (graceNote19th2));
				}
				
				processedStops.addAll(n.getGracedNotes());
				processedStops.add(n);
			}else{
				processedStops.add(n);
			}
		}
		noteStops2 = processedStops;
		
		//First, check for the tied note
		List<NoteStop> toRemove = new ArrayList<NoteStop>();
		// Walks backwards, and the first stop is never merged. A slurred stop whose notes all tie
		// to the previous stop is dropped, and its length is added to that stop. Going backwards
		// lets chains merge: for tied A-B-C, C is added to B first, then B (now B+C) is added to
		// A. A slurred stop with no notes also matches, since 0 == 0.
		for(int i = noteStops.size() - 1; i > 0; --i){
			NoteStop n = noteStops.get(i);
			if(n.isSlurred()){
				List<SingleNote> tied = new ArrayList<SingleNote>();
				NoteStop p = null;
				if(i > 0){
					p = noteStops.get(i - 1);
				}
				for(SingleNote singleNote : n.getNotes()){
					if(singleNote.isNoteTied(p)){
						tied.add(singleNote);
					}
				}
				if(n.getNotes().size() == tied.size()){
					toRemove.add(n);
					if(p != null){
						p.setOverridenNumOf1920ths((short) (p.getNumOf1920ths() + n.getNumOf1920ths()));
					}
				}
			}
		}
		for(int i = noteStops2.size() - 1; i > 0; --i){
			NoteStop n = noteStops2.get(i);
			if(n.isSlurred()){
				List<SingleNote> tied = new ArrayList<SingleNote>();
				NoteStop p = null;
				if(i > 0){
					p = noteStops2.get(i - 1);
				}
				for(SingleNote singleNote : n.getNotes()){
					if(singleNote.isNoteTied(p)){
						tied.add(singleNote);
					}
				}
				if(n.getNotes().size() == tied.size()){
					toRemove.add(n);
					if(p != null){
						p.setOverridenNumOf1920ths((short) (p.getNumOf1920ths() + n.getNumOf1920ths()));
					}
				}
			}
		}
		//Remove the tied note
		noteStops.removeAll(toRemove);
		noteStops2.removeAll(toRemove);
		
		// In playback mode, velocities and hold lengths are left as the note stops already have
		// them.
		if(!m_Playback){
			//Second, process the dynamics, articulation and slur
			processDynamicsArticulationsAndSlurs(noteStops);
			processDynamicsArticulationsAndSlurs(noteStops2);
		}
		

		//Calculate the tick for each MIDI event, the note-on param then comes naturally
		int tick1920th = m_TicksPerQuarterNote / MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE;
		
		// startTick is the absolute start of the current stop. It advances by the full length,
		// rests included, while the note-off uses the holding length, which articulation or slurs
		// may set differently.
		int startTick = 0;
		for(int k = 0; k < noteStops.size(); ++k){
			NoteStop n = noteStops.get(k);
			
			Clef clef = getClefForNoteStop(n,track);
			
			int length = n.getNumOf1920ths() * tick1920th;
			int holdingLength = n.getHoldingNumOf1920ths() * tick1920th;
			if(n.isRestStop()==false){
				List<Event> specialMIDIevents = null;

				// A non-null ornament result replaces the stop's normal notes; null falls back to
				// the plain rendering below. Glissando needs the following stop, so it is passed
				// in.
				if((n.getOrnament() != Ornament.ORNAMENT_NONE)){
					NoteStop nextNoteStop = null;
					if(k < noteStops.size() - 1){
						nextNoteStop = noteStops.get(k + 1);
					}
					specialMIDIevents = getMidiEventsForNoteStopWithOrnament(n,
							nextNoteStop, track, channelId, clef, startTick, tick1920th);
				}
				// Lyrics are emitted only for the first voice, at the stop's start tick. With
				// several verses, the verse is chosen by how many times this same object already
				// appeared. Example: 2 verses and a third appearance give 2 % 2 = 0, the first
				// verse. The trailing space is counted in len.
				if(n.getNotes().size() > 0 && n.getLyrics() != null && n.getLyrics().size() > 0){
					String ly;
					if(n.getLyrics().size() == 1){
						ly = n.getLyrics().get(0);
					}else{
						int lyricIndex = countNumberOfRepeatedTimesBefore(noteStops, k);
						lyricIndex = lyricIndex % n.getLyrics().size();
						ly = n.getLyrics().get(lyricIndex);
					}
					//Add a space
					ly += " ";
					LyricMessage l2 = new LyricMessage();
					l2.len = ly.length();
					l2.data = stringToAscii(ly);
					Event event2 = new Event();
					event2.msg = l2;
					event2.timestamp = startTick;
					l.add(event2);
				}
				if(specialMIDIevents != null){
					//The ornament is played as a sequence of notes
					l.addAll(specialMIDIevents);
				}else{
					//Normal case, also used when the ornament could not be translated
					for(int ii = 0; ii < n.getNotes().size(); ++ii){
						SingleNote singleNote = n.getNotes().get(ii);
						
						// Pitch is the clef-based MIDI index, plus the track's transposition
						// unless concert pitch is on, plus or minus 12 for 8va/8vb, plus the
						// instrument's playback offset. Example: index 60, transposition -2, 8va,
						// offset 0 gives 70. The result is cast straight to a byte.
						int singleNoteIndex = singleNote.getMidiIndex(clef);
						if(!m_Song.isUseConcertPitch())singleNoteIndex += track.getTransposingSemitone();
						//Octave simile 
						int addedByOctaveSimile = 0;
						if(n.getOctaveSign() == OctaveSign.O8VA){
							addedByOctaveSimile = 12;
						}else if(n.getOctaveSign() == OctaveSign.O8VB){
							addedByOctaveSimile = -12;
						}
						singleNoteIndex += addedByOctaveSimile;
						//Playback
						singleNoteIndex += MusicInstruments.getPlaybackAddedSemitones(track.getInstrument());
						
						MidiMessage msg = new MidiMessage();
						msg.eventTypeAndChanel = (byte) (0x90 | (channelId));
						msg.param1 = (byte) (singleNoteIndex);
						msg.param2 = (byte) (n.getVelocity());
						msg.noteOn = true;
						Event event = new Event();
						event.timestamp = startTick;
						event.msg = msg;
						
						l.add(event);
						
						MidiMessage msg2 = new MidiMessage();
						msg2.eventTypeAndChanel = (byte) (0x80 | (channelId));
						msg2.param1 = (byte) (singleNoteIndex);
						// Every note-off uses release velocity 63.
						msg2.param2 = (byte) (63);
						msg2.noteOn = false;
						Event event2 = new Event();
						event2.msg = msg2;
						// Only the last stop of the voice gets the 100000-tick hold; every other
						// note ends after its holding length.
						if(m_PlayInfinitive && k == noteStops.size() - 1){
							event2.timestamp = startTick + 100000; //hard coded
						}else{
							//Override length if playback is on and overriden numberof1920ths != -1
							int currentHoldingLength = m_Playback &&
									singleNote.getPlayingNumberOf1920ths()!=-1 ? 
											singleNote.getPlayingNumberOf1920ths() * tick1920th : holdingLength;  
							
							event2.timestamp = startTick + currentHoldingLength;
						}
						
						l.add(event2);
					}
				}
			}
	
			startTick += length;
		}
		// The second voice restarts at tick 0 so both voices share one timeline. It emits no
		// lyrics.
		startTick = 0;
		for(int k = 0; k < noteStops2.size(); ++k){
			NoteStop n = noteStops2.get(k);
			
			Clef clef = getClefForNoteStop(n,track);
			
			int length = n.getNumOf1920ths() * tick1920th;
			int holdingLength = n.getHoldingNumOf1920ths() * tick1920th;
			if(n.isRestStop()==false){
				List<Event> specialMIDIevents = null;

				if((n.getOrnament() != Ornament.ORNAMENT_NONE)){
					NoteStop nextNoteStop = null;
					if(k < noteStops2.size() - 1){
						nextNoteStop = noteStops2.get(k + 1);
					}
					specialMIDIevents = getMidiEventsForNoteStopWithOrnament(n,
							nextNoteStop, track, channelId, clef, startTick, tick1920th);
				}
				if(specialMIDIevents != null){
					//The ornament is played as a sequence of notes
					l.addAll(specialMIDIevents);
				}else{
					//Normal case, also used when the ornament could not be translated
					for(int ii = 0; ii < n.getNotes().size(); ++ii){
						SingleNote singleNote = n.getNotes().get(ii);
						
						int singleNoteIndex = singleNote.getMidiIndex(clef);
						if(!m_Song.isUseConcertPitch())singleNoteIndex += track.getTransposingSemitone();
						//Octave simile 
						int addedByOctaveSimile = 0;
						if(n.getOctaveSign() == OctaveSign.O8VA){
							addedByOctaveSimile = 12;
						}else if(n.getOctaveSign() == OctaveSign.O8VB){
							addedByOctaveSimile = -12;
						}
						singleNoteIndex += addedByOctaveSimile;
						//Playback
						singleNoteIndex += MusicInstruments.getPlaybackAddedSemitones(track.getInstrument());
						
						MidiMessage msg = new MidiMessage();
						msg.eventTypeAndChanel = (byte) (0x90 | (channelId));
						msg.param1 = (byte) (singleNoteIndex);
						msg.param2 = (byte) (n.getVelocity());
						msg.noteOn = true;
						Event event = new Event();
						event.timestamp = startTick;
						event.msg = msg;
						
						l.add(event);
						
						MidiMessage msg2 = new MidiMessage();
						msg2.eventTypeAndChanel = (byte) (0x80 | (channelId));
						msg2.param1 = (byte) (singleNoteIndex);
						msg2.param2 = (byte) (63);
						msg2.noteOn = false;
						Event event2 = new Event();
						event2.msg = msg2;
						if(m_PlayInfinitive && k == noteStops2.size() - 1){
							event2.timestamp = startTick + 100000; //hard coded
						}else{
							//Override length if playback is on and overriden numberof1920ths != -1
							int currentHoldingLength = m_Playback &&
									singleNote.getPlayingNumberOf1920ths()!=-1 ? 
											singleNote.getPlayingNumberOf1920ths() * tick1920th : holdingLength;  
							
							event2.timestamp = startTick + currentHoldingLength;
						}
						
						l.add(event2);
					}
				}
			}
	
			startTick += length;
		}
		
		// Sorts by tick. At equal ticks a note-off (0) comes before a note-on (1), so a pitch that
		// ends and restarts on the same tick is released before it is struck again. Pairs
		// involving a lyric compare equal and keep their insertion order, since the sort is
		// stable.
		Collections.sort(l, new Comparator<Event>(){
			@Override
			public int compare(Event arg0, Event arg1) {
				//Sort by timestamp then sort by note-on and note off
				if(arg0.timestamp != arg1.timestamp){
					return arg0.timestamp - arg1.timestamp;
				}
				if((arg0.msg instanceof MidiMessage) && (arg1.msg instanceof MidiMessage)){
					MidiMessage m1 = (MidiMessage) arg0.msg;
					MidiMessage m2 = (MidiMessage) arg1.msg;
					return (m1.noteOn ? 1 : 0) - (m2.noteOn ? 1 : 0);
				}
				return 0;
			}
		});
		// The first event's delta is its absolute tick; each later delta is the gap from the event
		// before it.
		for(int i = 0; i < l.size(); ++i){
			Event e = l.get(i);
			if(i == 0){
				e.delta = e.timestamp;
			}else{
				Event ee = l.get(i-1);
				e.delta = e.timestamp - ee.timestamp;
			}
		}
		return l;
	}
	
	/**
	 * Expands an ornament into parallel lists of notes and durations in 1920ths, which
	 * getMidiEventsFromListSingleNotes places from startTick1. Returns null when the stop should
	 * be played normally. Turns, mordents, trill and tremolo use only the stop's first note.
	 */
	private List<Event> getMidiEventsForNoteStopWithOrnament(
			NoteStop n, NoteStop nextNoteStop, NoteTrack track,
			int channelId,
			Clef clef,
			int startTick1,
			int tick1920th
			){
		if(n.getOrnament() == Ornament.REGULAR_TURN
				|| n.getOrnament() == Ornament.INVERTED_TURN){
			SingleNote originalSingleNote = n.getNotes().get(0);
			SingleNote second = null;
			SingleNote third = null;
			SingleNote fourth = null;
			SingleNote temp = null;
			// The upper neighbour is the next staff index, allowed only below 29, with its
			// accidental taken from the measure's key. At the edge the original note is reused.
			if(originalSingleNote.getIndex() + 1 < 29){
				temp = new SingleNote();
				temp.setIndex((byte) (originalSingleNote.getIndex() + 1));
				temp.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(temp.getIndex(),
						n.getMeasure().getTone()));
				temp.setVolume(originalSingleNote.getVolume());
			}else{
				temp = originalSingleNote;
			}
			second = temp;

			temp = null;
			if(originalSingleNote.getIndex() - 1 >= 0){
				temp = new SingleNote();
				temp.setIndex((byte) (originalSingleNote.getIndex() - 1));
				temp.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(temp.getIndex(),
						n.getMeasure().getTone()));
				temp.setVolume(originalSingleNote.getVolume());
			}else{
				temp = originalSingleNote;
			}
			third = temp;

			fourth = originalSingleNote;
			List<SingleNote> notes = new ArrayList<SingleNote>();
			// Regular turn plays upper, main, lower, main; inverted turn plays lower, main, upper,
			// main.
			if(n.getOrnament() == Ornament.REGULAR_TURN){
				notes.add(second);
				notes.add(originalSingleNote);
				notes.add(third);
				notes.add(fourth);
			}else{
				notes.add(third);
				notes.add(originalSingleNote);
				notes.add(second);
				notes.add(fourth);
			}
			short pf = n.getPlayingNumOf1920ths();
			
			// Each of the first three notes gets a quarter of the playing length, capped at 120;
			// the last note takes the rest. Example: 480 gives 120, 120, 120, 120; 960 gives 120,
			// 120, 120, 600.
			int tt = pf / 4;
			if(tt > 120){
				tt = 120;
			}
			int last = pf - tt * 3;
			
			List<Integer> durations = new ArrayList<Integer>();
			durations.add(tt);
			durations.add(tt);
			durations.add(tt);
			durations.add(last);

			return getMidiEventsFromListSingleNotes(notes, durations, n, track, channelId, clef, false, startTick1, tick1920th);
		}else if(n.getOrnament() == Ornament.UPPER_MORDENT
				|| n.getOrnament() == Ornament.LOWER_MORDENT){
			SingleNote originalSingleNoteStart = n.getNotes().get(0);
			SingleNote second = null;
			SingleNote temp = null;
			List<SingleNote> notes = new ArrayList<SingleNote>();
			notes.add(originalSingleNoteStart);
			if(n.getOrnament() == Ornament.UPPER_MORDENT){
				if(originalSingleNoteStart.getIndex() + 1 < 29){
					temp = new SingleNote();
					temp.setIndex((byte) (originalSingleNoteStart.getIndex() + 1));
					temp.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(temp.getIndex(),
							n.getMeasure().getTone()));
				}else{
					temp = originalSingleNoteStart;
				}
				second = temp;	
				notes.add(second);
				notes.add(originalSingleNoteStart);
			}else{
				if(originalSingleNoteStart.getIndex() - 1 >= 0){
					temp = new SingleNote();
					temp.setIndex((byte) (originalSingleNoteStart.getIndex() - 1));
					temp.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(temp.getIndex(),
							n.getMeasure().getTone()));
				}else{
					temp = originalSingleNoteStart;
				}	
				second = temp;	
				notes.add(second);
				notes.add(originalSingleNoteStart);
			}

			// The two short notes each take a quarter of the length, capped at 60, and the main
			// note takes the rest. Example: 480 gives 60, 60, 360.
			short pf = n.getPlayingNumOf1920ths();
			int tt = pf / 4;
			int tt2 = tt;
			if(tt2 > 60){
				tt2 = 60;
			}
			int last = pf - tt2 * 2;
			
			List<Integer> durations = new ArrayList<Integer>();
			durations.add(tt2);
			durations.add(tt2);
			durations.add(last);

			return getMidiEventsFromListSingleNotes(notes, durations, n, track, channelId, clef, false, startTick1, tick1920th);
		}else if(n.getOrnament() == Ornament.TRILL){
			short pf = n.getPlayingNumOf1920ths();
			SingleNote originalSingleNote = n.getNotes().get(0);
			SingleNote second = null;
			
			List<SingleNote> notes = new ArrayList<SingleNote>();
			List<Integer> durations = new ArrayList<Integer>();
			// 32nd and 64th notes are played as one plain note instead of a trill.
			if(n.getTiming() == Timing.T32TH || n.getTiming() == Timing.S64TH){
				notes.add(originalSingleNote);
				durations.add((int) pf);
			}else{
				
				if(originalSingleNote.getIndex() + 1 < 29){
					second = new SingleNote();
					second.setIndex((byte) (originalSingleNote.getIndex() + 1));
					second.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(second.getIndex(),
							n.getMeasure().getTone()));
				}else{
					second = originalSingleNote;
				}
				//Alternate the two notes in parts of 60 1920ths, the last part takes the rest
				int nPart1 = pf / 60;
				int nPart2 = nPart1;
				nPart1--;
				int otherTiming = pf - 60 * nPart1;
				
				for(int t = 0; t < nPart2; ++t){
					notes.add((t % 2 == 0)? originalSingleNote : second);
				}
				for(int t = 0; t < nPart1; ++t){
					durations.add(60);
				}
				durations.add(otherTiming);
			}
			return getMidiEventsFromListSingleNotes(notes, durations, n, track, channelId, clef, false, startTick1, tick1920th);
		}else if(n.getOrnament() == Ornament.TREMOLO){
			short pf = n.getPlayingNumOf1920ths();
			SingleNote originalSingleNote = n.getNotes().get(0);
			
			List<SingleNote> notes = new ArrayList<SingleNote>();
			List<Integer> durations = new ArrayList<Integer>();
			if(n.getTiming() == Timing.T32TH || n.getTiming() == Timing.S64TH){
				notes.add(originalSingleNote);
				durations.add((int) pf);
			}else{
				//Repeat the note in parts of 60 1920ths, the last part takes the rest
				int nPart1 = pf / 60;
				int nPart2 = nPart1;
				nPart1--;
				int otherTiming = pf - 60 * nPart1;
				
				for(int t = 0; t < nPart2; ++t){
					notes.add(originalSingleNote);
				}
				for(int t = 0; t < nPart1; ++t){
					durations.add(60);
				}
				durations.add(otherTiming);
			}
			return getMidiEventsFromListSingleNotes(notes, durations, n, track, channelId, clef, false, startTick1, tick1920th);
		}else if(n.getOrnament() == Ornament.ARPEGGIO){
			// A 64th-note arpeggio returns null and is played as a plain chord.
			if(n.getTiming() == Timing.S64TH){
				return null;
			}
			short pf = n.getPlayingNumOf1920ths();
			
			// Each note but the last starts pf/count after the one before, capped at 60. Sorting
			// by index plays the chord bottom up, and allChord keeps every note sounding to the
			// end. Example: 3 notes, 480 gives starts at 0, 60 and 120, all released at 480.
			int tt = pf / n.getNotes().size();
			int tt2 = 60;
			if(tt >= tt2)tt = tt2;
			
			int last = pf - tt * (n.getNotes().size() - 1);
			List<Integer> durations = new ArrayList<Integer>();
			for(int i = 0; i < n.getNotes().size() - 1; ++i){
				durations.add(tt);
			}
			durations.add(last);
			
			List<SingleNote> notes = new ArrayList<SingleNote>();
			notes.addAll(n.getNotes());
			Collections.sort(notes, new Comparator<SingleNote>(){
				@Override
				public int compare(SingleNote arg0, SingleNote arg1) {
					return arg0.getIndex()- arg1.getIndex();
				}
			});
			return getMidiEventsFromListSingleNotes(notes, durations, n, track, channelId, clef, true, startTick1, tick1920th);
		}else if(n.getOrnament() == Ornament.GLISSANDO){
			// Slides toward the first note of the next stop. It needs a next stop and a different
			// index, otherwise it returns null.
			if(nextNoteStop == null)return null;
			SingleNote first = n.getNotes().get(0);
			SingleNote last = nextNoteStop.getNotes().get(0);
			if(first.getIndex() == last.getIndex()){
				return null;
			}
			List<SingleNote> notes = new ArrayList<SingleNote>();
			int numberOfNotes = 0;
			// The list holds the first note and every staff step in between but not the target,
			// which the next stop plays. So numberOfNotes equals the list size. Example: index 10
			// to 14 gives 10, 11, 12, 13.
			if(first.getIndex() < last.getIndex()){
				numberOfNotes = last.getIndex() - first.getIndex(); 
				notes.add(first);
				for(int i = first.getIndex() + 1; i < last.getIndex(); ++i){
					SingleNote newNoteCreated = new SingleNote();
					newNoteCreated.setIndex((byte) i);
					newNoteCreated.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(newNoteCreated.getIndex(),
							n.getMeasure().getTone()));
					notes.add(newNoteCreated);
				}
			}else{
				numberOfNotes = first.getIndex() - last.getIndex(); 
				notes.add(first);
				for(int i = first.getIndex() - 1; i > last.getIndex(); --i){
					SingleNote newNoteCreated = new SingleNote();
					newNoteCreated.setIndex((byte) i);
					newNoteCreated.setAccidental(MusicTheoryHelper.getAccidentalOfNoteIndexInTone(newNoteCreated.getIndex(),
							n.getMeasure().getTone()));
					notes.add(newNoteCreated);
				}
			}
			short pf = n.getPlayingNumOf1920ths();
			int tt = pf / numberOfNotes;
			// Splits the length evenly, and the last note takes the remainder. Example: 480 over 4
			// notes is 120 each; 500 over 3 is 166, 166, 168.
			int last2 = pf - tt * (numberOfNotes - 1);
			
			
			List<Integer> durations = new ArrayList<Integer>();
			for(int i = 0; i < numberOfNotes - 1; ++i){
				durations.add(tt);
			}
			durations.add(last2);

			return getMidiEventsFromListSingleNotes(notes, durations, n, track, channelId, clef, false, startTick1, tick1920th);
		}

		return null;
	}


	
	/**
	 * Places the notes one after another, each starting where the previous duration ended, at
	 * startTick1 plus the 1920ths offset times tick1920th. notes and durations must be the same
	 * length.
	 */
	private List<Event> getMidiEventsFromListSingleNotes(List<SingleNote> notes,
			List<Integer> durations,
			NoteStop n,
			NoteTrack track,
			int channelId,
			Clef clef,
			boolean allChord,
			int startTick1,
			int tick1920th
			){
		List<Event> l = new ArrayList<Event>();
		
		//For a chord, every note is held until the end of all durations
		int allD = 0;
		// For a chord, the total of all durations is the shared release point.
		if(allChord){
			for(int p =  0; p < durations.size(); ++p){
				allD += durations.get(p);
			}
		}
		
		int ppoint = 0;
		for(int i = 0; i < notes.size(); ++i){
			SingleNote singleNote = notes.get(i);
			int d = durations.get(i);
			
			int startTick = ppoint * tick1920th;
			
			
			int singleNoteIndex = singleNote.getMidiIndex(clef);
			
			Clef measureClef = clef;
			// With the NEUTRAL clef, the raw index is used without transposition, octave sign or
			// playback offset. Other clefs get the same pitch adjustments as plain notes.
			if(measureClef != Clef.NEUTRAL){
				singleNoteIndex = singleNote.getMidiIndex(measureClef);
				if(!m_Song.isUseConcertPitch())singleNoteIndex += track.getTransposingSemitone();
				//Octave simile 
				int addedByOctaveSimile = 0;
				if(n.getOctaveSign() == OctaveSign.O8VA){
					addedByOctaveSimile = 12;
				}else if(n.getOctaveSign() == OctaveSign.O8VB){
					addedByOctaveSimile = -12;
				}
				singleNoteIndex += addedByOctaveSimile;
				//Playback
				singleNoteIndex += MusicInstruments.getPlaybackAddedSemitones(track.getInstrument());
			}
	
			MidiMessage msg = new MidiMessage();
			msg.eventTypeAndChanel = (byte) (0x90 | (channelId));
			msg.param1 = (byte) (singleNoteIndex);
			msg.param2 = (byte) (n.getVelocity());
			msg.noteOn = true;
			Event event = new Event();
			event.timestamp = startTick1 + startTick;
			event.msg = msg;
			
			l.add(event);
			
			MidiMessage msg2 = new MidiMessage();
			msg2.eventTypeAndChanel = (byte) (0x80 | (channelId));
			msg2.param1 = (byte) (singleNoteIndex);
			msg2.param2 = (byte) (63);
			msg2.noteOn = false;
			Event event2 = new Event();
			event2.msg = msg2;
			// Example: durations 60, 60, 360 starting at 0 release at 60, 120 and 480 in 1920ths;
			// with allChord every note releases at 480.
			event2.timestamp = startTick1 + ((allChord)? (allD) * tick1920th : (ppoint + d) * tick1920th);
	
			l.add(event2);
		
			ppoint += d;
		}
		return l;
	}

	/**
	 * Sets each stop's velocity from the dynamics markings and crescendo/diminuendo spans, applies
	 * articulations, and lengthens hold times under slurs. It must run after tie merging, since it
	 * works on the final stop list.
	 */
	private void processDynamicsArticulationsAndSlurs(List<NoteStop> noteStops){
		//Setup default values
		for(int i = 0; i < noteStops.size(); ++i){
			NoteStop n = noteStops.get(i);
			// Stops before the first dynamic marking keep this default of 63.
			n.setVelocity((short) 63);
		}
		for(int i = 0; i < noteStops.size(); ++i){
			NoteStop n = noteStops.get(i);
			//Check for dynamics
			if(n.getDynamics() != Dynamics.DYNAMICS_NONE){
				int velocity = MusicTheoryHelper.getMIDIVelocityForDynamics(n.getDynamics());
				int dmnEndIndex = -1;

				int increaseVelocityIndex = -1, increaseEndVelocityIndex = -1;
				int decreaseVelocityIndex = -1, decreaseEndVelocityIndex = -1;
				
				int ii2;
				NoteStop nextNoteWithDynamics = null;
				// Scans from the marked stop up to the next marked stop. It records the last
				// crescendo and diminuendo starts, and an end only if a start of that kind was
				// already seen.
				for(ii2 = i; ii2 < noteStops.size(); ++ii2){
					NoteStop n2 = noteStops.get(ii2);
					if(ii2 != i && n2.getDynamics() != Dynamics.DYNAMICS_NONE){
						nextNoteWithDynamics = n2;
						break;
					}
					if(n2.getGradualChange() == GradualChange.CRESCENDO_START){
						increaseVelocityIndex = ii2;
					}
					if(n2.getGradualChange() == GradualChange.CRESCENDO_END && increaseVelocityIndex != -1){
						increaseEndVelocityIndex = ii2;
					}
					if(n2.getGradualChange() == GradualChange.DIMINUENDO_START){
						decreaseVelocityIndex = ii2;
					}
					if(n2.getGradualChange() == GradualChange.DIMINUENDO_END && decreaseVelocityIndex != -1){
						decreaseEndVelocityIndex = ii2;
					}
				}
				
				if(nextNoteWithDynamics != null){
					int endVelocity = MusicTheoryHelper.getMIDIVelocityForDynamics(nextNoteWithDynamics.getDynamics());
					// A ramp is used only if the next dynamic moves in the direction of a hairpin
					// found in the span. Without a hairpin end, the ramp runs to the next dynamic.
					if(endVelocity < velocity && decreaseVelocityIndex != -1){
						dmnEndIndex = decreaseEndVelocityIndex == -1 ? ii2 : decreaseEndVelocityIndex;
					}else if(endVelocity > velocity && increaseVelocityIndex != -1){
						dmnEndIndex = increaseEndVelocityIndex == -1 ? ii2 : increaseEndVelocityIndex;
					}
					if(dmnEndIndex != -1){
						//Gradually change the velocity up to the end of the crescendo / diminuendo
						int increment = (endVelocity - velocity) / (dmnEndIndex - i);
						for(int j =  i; j < dmnEndIndex; ++j){
							NoteStop nn = noteStops.get(j);
							nn.setVelocity((short) (velocity + (j - i) * increment));
						}
						for(int j = dmnEndIndex; j < ii2; ++j){
							NoteStop nn = noteStops.get(j);
							nn.setVelocity((short) endVelocity);
						}
					}else{
						//Seperate two dynamics, apply the velocity until the point of change
						for(int j =  i; j < ii2; ++j){
							NoteStop nn = noteStops.get(j);
							nn.setVelocity((short) velocity);
						}
					}
				}else{
					//The last dynamics, no end velocity
					for(int j =  i; j < noteStops.size(); ++j){
						NoteStop nn = noteStops.get(j);
						nn.setVelocity((short) velocity);
					}
				}
			}
			
			//Check for articulation
			MusicTheoryHelper.applyArticulationForNoteStop(n);
			
			//Check for slur. (Can cumulate with articulation) 
			if(n.getSlurType() == SlurType.SLUR_START){
				int ii2 = i + 1;
				for(; ii2 < noteStops.size(); ++ii2){
					NoteStop n2 = noteStops.get(ii2);
					if(n2.getSlurType() == SlurType.SLUR_END){
						for(int j = i; j < ii2; ++j){
							NoteStop n3 = noteStops.get(j);
							n3.setHoldingNumOf1920ths(n3.getPlayingNumOf1920ths());
						}
						break;
					}
				}
			}
			// A slurred stop makes the stop before it hold for its full playing length, so the two
			// join up.
			if(n.isSlurred()){
				if(i > 0){
					NoteStop n2 = noteStops.get(i - 1);
					n2.setHoldingNumOf1920ths(n2.getPlayingNumOf1920ths());
				}
			}
		}
	}
	
	/**
	 * Fixed order: header, then conductor track, then one chunk per flattened track. Each call
	 * appends one more complete file to m_Data.
	 */
	@Override
	public void write() {
		writeHeader();
		writeTrack0();
		for(NoteTrack t : m_FlattenedSong.getTracks()){
			writeTrack(t);
		}
	}

	/**
	 * Does nothing; the bytes stay in the caller's list.
	 */
	@Override
	public void close() {
	}

	public boolean isPlayInfinitive() {
		return m_PlayInfinitive;
	}

	public void setPlayInfinitive(boolean m_PlayInfinitive) {
		this.m_PlayInfinitive = m_PlayInfinitive;
	}

	public boolean isPlayback() {
		return m_Playback;
	}

	public void setPlayback(boolean m_Playback) {
		this.m_Playback = m_Playback;
	}
}
