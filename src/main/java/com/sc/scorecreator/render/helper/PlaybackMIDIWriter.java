/*
 * Builds a format-1 Standard MIDI File for playback of a song and appends its bytes to a byte list
 * supplied by the caller. The constructor takes the song's flattened form and gives each repeated
 * measure position its own Measure object. write() then emits the header chunk, a first track with
 * the song name, time signatures and tempos, and one chunk per flattened note track. Each note
 * track gets its channel, names and program, then note-on, note-off and lyric events built from
 * its two voices. These events are merged by absolute tick and turned into delta times, with
 * ticksPerBeat as the quarter-note division in all tick math.
 */
package com.sc.scorecreator.render.helper;

import com.sc.scorecreator.model.music.Clef;
import com.sc.scorecreator.model.music.Instrument;
import com.sc.scorecreator.model.music.Measure;
import com.sc.scorecreator.model.music.MusicInstruments;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.model.music.TimeSignature;
import com.sc.scorecreator.model.music.Tone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackMIDIWriter
{
  //ticks per beat
  short ticksPerBeat = 480;
  /**
   * Gives the file's song name, the measures used for the tempo map and the header's track count;
   * note events come from flattenedSong instead.
   */
  Song song;
  /**
   * When set, the last stop of each voice keeps sounding for an extra 100000 ticks past its
   * written length.
   */
  boolean playInfinitive = false;
  /**
   * Output sink owned by the caller; every write helper only appends to it, so bytes accumulate
   * across calls.
   */
  List<Byte> data;
  /**
   * Flattened form of the song, taken once in the constructor; its tracks supply the note events
   * and the channel numbers.
   */
  Song flattenedSong;

  public PlaybackMIDIWriter(Song song, List<Byte> data) {

    this.song = song;
    this.data = data;

    this.flattenedSong = this.song.getProcessedSong().getFlattenedSong();

    //measures that appear more than once (repeats) are replaced by copies
    for (NoteTrack track : flattenedSong.getTracks()) {
      List<Measure> measures = track.getMeasures();
      List<Measure> newMeasures = new ArrayList<Measure>();
      // For each position, looks backwards for the very same Measure object; on a hit the position
      // gets a new Measure built from it, so no Measure object fills two positions. Example: [A,
      // B, A] becomes [A, B, copy of A].
      for (int index = 0; index < measures.size(); index++) {
        Measure measure = measures.get(index);
        Measure sameMeasure = null;
        if (index > 0) {
          for (int i = index - 1; i >= 0; i--) {
            // == compares references, so measures that are equal but distinct objects stay as they
            // are.
            if (measure == measures.get(i)) {
              sameMeasure = new Measure(measure);
              break;
            }
          }
        }
        if (sameMeasure != null)
          measure = sameMeasure;

        newMeasures.add(measure);
      }
      // The list is cleared and refilled rather than replaced, so the new order shows through the
      // same list object that getMeasures returned.
      measures.clear();
      measures.addAll(newMeasures);
    }
  }
  
  /**
   * Encodes a MIDI variable-length quantity: 7 bits per byte, most significant group first, bit 7
   * set on every byte but the last. The first loop packs groups into buffer with continuation
   * flags; the second emits bytes until one has bit 7 clear. Example: 200 packs to 0x4881 and is
   * written 0x81, 0x48; 0 gives the single byte 0x00. The int buffer holds four groups, so values
   * up to 0x0FFFFFFF fit.
   */
  private List<Byte> getVariableLengthValue(int originalValue) {
    List<Byte> list = new ArrayList<Byte>();
    int value = originalValue;
    int buffer = value & 0x7F;
    while ((value >>= 7) > 0)
    {
      buffer <<= 8;
      buffer |= 0x80;

      buffer += (value & 0x7F);
    }
    list.add((byte) buffer);
  
    while ((buffer & 0x80) != 0)
    {
      buffer >>= 8;
      list.add((byte) buffer);
      
    }
    
    return list;
  }
  
  /**
   * One byte per char, keeping only the char's low 8 bits, so the output length always equals
   * string.length(); the name and lyric length fields rely on that.
   */
  private List<Byte> stringToAscii(String string)
  {
    List<Byte> list = new ArrayList<Byte>();
    for (int i = 0; i < string.length(); i++) {
      byte ascii = (byte) string.charAt(i);
      list.add(ascii);
    }
    return list;
  }
  
  /**
   * Two bytes, high byte first, as MIDI header fields require.
   */
  private List<Byte> getByteInBigEndienForShort(short value)
  {
    List<Byte> list = new ArrayList<Byte>();
    byte byte0 = (byte) ((value >> 8) & 0xFF);
    byte byte1 = (byte) ((value >> 0) & 0xFF);
    list.add(byte0);
    list.add(byte1);
    return list;
  }
  
  /**
   * Four bytes, most significant first; used for chunk lengths.
   */
  private List<Byte> getByteInBigEndienForInt(int value)
  {
    List<Byte> list = new ArrayList<Byte>();
    
    byte byte0 = (byte) ((value >> 24) & 0xFF);
    byte byte1 = (byte) ((value >> 16) & 0xFF);
    byte byte2 = (byte) ((value >> 8) & 0xFF);
    byte byte3 = (byte) ((value >> 0) & 0xFF);
    
    list.add(byte0);
    list.add(byte1);
    list.add(byte2);
    list.add(byte3);
    
    return list;
  }

  /**
   * Appends to data in list order.
   */
  private void writeArray(List<Byte> array) {
    for (byte b : array) {
      this.data.add(b);
    }
  }
  
  /**
   * Header chunk: the tag, a 6-byte length, format 1 (tracks played together), the track count and
   * the division. The count is one more than the song's tracks, for the tempo track written by
   * writeTrack0.
   */
  private void writeHeader() {

    List<Byte> list = stringToAscii("MThd");
    writeArray(list);
    
    writeArray(getByteInBigEndienForInt(6));
    
    writeArray(getByteInBigEndienForShort((short) 1));

    writeArray(getByteInBigEndienForShort((short) (song.getTracks().size() + 1)));

    // Division: ticks per quarter note.
    writeArray(getByteInBigEndienForShort(ticksPerBeat));
    
  }
  
  /**
   * First track: the song name, then time signature and tempo events at the measure boundaries of
   * the song track with the most measures, then end of track. The body is built in a separate list
   * because the chunk length must be written before it.
   */
  private void writeTrack0() {

    List<Byte> list0 = stringToAscii("MTrk");
    writeArray(list0);
    
    List<Byte> list = new ArrayList<Byte>();

    // Delta 0 followed by meta FF 03 (track name), a one-byte length and the name bytes.
    byte byte0 = (byte) 0;
    list.add(byte0);

    byte byte1 = (byte) 0xff;
    list.add(byte1);

    byte byte2 = (byte) 0x3;
    list.add(byte2);

    // Single length byte, so the name must be under 256 characters.
    byte byte3 = (byte) song.getName().length();
    list.add(byte3);
    
    List<Byte> list2 = stringToAscii(song.getName());
    list.addAll(list2);


    //find the longest track
    NoteTrack mostMeasuresTrack = null;
    for (NoteTrack track : song.getTracks()) {
      // Strict < keeps the first of several tracks tied for most measures.
      if (mostMeasuresTrack==null || mostMeasuresTrack.getMeasures().size() < track.getMeasures().size()) {
        mostMeasuresTrack = track;
      }
    }

    //set up time signature at time equals 0
    List<Event> timeSignatureEvents = new ArrayList<>();

    TimeSignature initialTimeSignature;
    // With no measures, the song-level time signature is used at tick 0.
    if (mostMeasuresTrack.getMeasures().size() > 0)
    {
      Measure measure = mostMeasuresTrack.getMeasures().get(0);
      initialTimeSignature = measure.getTimeSignature();
    }
    else
    {
      initialTimeSignature = song.getTimeSignature();
    }

    TimeSignatureChangeEvent event0 = new TimeSignatureChangeEvent();
    // delta holds an absolute tick at this point; the events are sorted on it below.
    event0.delta = 0;
    event0.timeSignature = initialTimeSignature;
    timeSignatureEvents.add(event0);

    //setup tempo at time equals 0
    TempoChangeEvent tempoEvent0 = new TempoChangeEvent();
    tempoEvent0.delta = 0;
    tempoEvent0.tempo = song.getTempo();
    timeSignatureEvents.add(tempoEvent0);

    //set up other time signature
    if (mostMeasuresTrack.getMeasures().size() > 0) {
      // beat is the start of measure i, the sum of the durations of all measures before it.
      // Example: if each earlier measure lasts 4 beats, measure 2 starts at beat 8, giving tick
      // 3840.
      float beat = 0.0f;
      Measure prevMeasure = mostMeasuresTrack.getMeasures().get(0);
      for (int i=1; i<mostMeasuresTrack.getMeasures().size(); i++) {
        beat += prevMeasure.getTimeSignature().getDurationInBeat();
        Measure measure = mostMeasuresTrack.getMeasures().get(i);
        // A change event is added only where a measure differs from the one before it.
        if (!measure.getTimeSignature().equals(prevMeasure.getTimeSignature()))
        {
          TimeSignatureChangeEvent event = new TimeSignatureChangeEvent();
          event.delta = (int)(ticksPerBeat * beat);

          event.timeSignature = measure.getTimeSignature();
          timeSignatureEvents.add(event);
        }
        // Tempos compare as plain values; a change adds a tempo event at the same tick as any time
        // signature change.
        if (measure.getTempo() != prevMeasure.getTempo())
        {
          TempoChangeEvent tempoEvent = new TempoChangeEvent();
          tempoEvent.delta = (int)(ticksPerBeat * beat);

          tempoEvent.tempo = measure.getTempo();
          timeSignatureEvents.add(tempoEvent);
        }
        prevMeasure = measure;
      }
    }

    // Collections.sort is stable, so at equal ticks a time signature stays ahead of the tempo
    // added after it, and the two tick-0 events stay first.
    Collections.sort(timeSignatureEvents, new Comparator<Event>() {
      @Override
      public int compare(Event o1, Event o2) {
        return o1.delta - o2.delta;
      }
    });

    for (int i = 0; i < timeSignatureEvents.size(); i++) {
      Event event = timeSignatureEvents.get(i);
      int delta = event.delta;
      if (i > 0) {
        Event prevEvent = timeSignatureEvents.get(i - 1);
        delta = (int) ((float) delta - prevEvent.delta);
      }

      if (event instanceof TimeSignatureChangeEvent) {
        TimeSignature timeSignature = ((TimeSignatureChangeEvent) event).timeSignature;
        list.addAll(getVariableLengthValue(delta));

        // Time signature meta FF 58 04: numerator, denominator as a power of two, 24 MIDI clocks
        // per metronome click and 8 thirty-second notes per quarter.
        byte byte4 = (byte) 0xff;
        list.add(byte4);

        byte byte5 = (byte) 0x58;
        list.add(byte5);

        byte byte6 = (byte) 0x4;
        list.add(byte6);


        //timeSig1, timeSig2
        byte timeSig1 = timeSignature.getNumerator();
        list.add(timeSig1);
        byte timeSig2 = timeSignature.getDenominatorLog();
        list.add(timeSig2);

        byte byte7 = (byte) 24;
        list.add(byte7);

        byte byte8 = (byte) 8;
        list.add(byte8);
      } else if (event instanceof TempoChangeEvent) {
        TempoChangeEvent tempoEvent = (TempoChangeEvent) event;
        list.addAll(getVariableLengthValue(delta));

        // Set-tempo meta FF 51 03 carrying microseconds per quarter note as a 3-byte big-endian
        // value.
        byte byte4 = (byte) 0xff;
        list.add(byte4);

        byte byte5 = (byte) 81;
        list.add(byte5);

        byte byte6 = (byte) 3;
        list.add(byte6);

        // Microseconds per quarter from a tempo in beats per minute; the tempo must be nonzero.
        // Example: 120 gives 500000 = 0x07A120, written 0x07, 0xA1, 0x20.
        int bpm = 60000000 / tempoEvent.tempo;

        // Splits the value into base-256 digits: digit1 is the low byte, digit3 the middle byte
        // and digit4 the high byte.
        int digit1 = bpm % 256;
        int digit2 = bpm / 256;
        int digit3 = digit2 % 256;
        int digit4 = digit2 / 256;

        byte tempo1 = (byte)digit4;
        list.add(tempo1);
        byte tempo2 = (byte)digit3;
        list.add(tempo2);
        byte tempo3 = (byte)digit1;
        list.add(tempo3);
      }
    }

    // End-of-track meta event FF 2F 00 at delta 0.
    byte byte4 = (byte) 0;
    list.add(byte4);
    
    byte byte5 = (byte) 0xff;
    list.add(byte5);
    
    byte byte6 = (byte) 0x2f;
    list.add(byte6);
    
    byte byte7 = (byte) 0x00;
    list.add(byte7);
    
    // The length counts only the body, not the 8 bytes of tag and length field.
    int trackLen = list.size();
    List<Byte> listTrackLen = getByteInBigEndienForInt(trackLen);
    writeArray(listTrackLen);
    
    writeArray(list);
  }

  /**
   * Maps the first note stop of the first measure, and of each measure whose tone differs from the
   * previous one, to a key signature event holding that measure's start tick. Every measure
   * visited must hold at least one note stop, because get(0) is called on it.
   */
  private Map<NoteStop, KeySignatureChangeEvent> getKeySignatureEventMappingForTrack(NoteTrack track)
  {
    Map<NoteStop, KeySignatureChangeEvent> mapping = new HashMap<>();

    if (track.getMeasures().size() > 0)
    {
      //find all key signature changing measures, map them to first NoteStop in the measure
      float beat = 0.0f;
      for (int i=0; i<track.getMeasures().size(); i++)
      {
        Measure prevMeasure = null;
        if (i > 0)
        {
          prevMeasure = track.getMeasures().get(i-1);
        }

        Measure measure = track.getMeasures().get(i);

        if (prevMeasure == null || measure.getTone() != prevMeasure.getTone())
        {
          KeySignatureChangeEvent keySignatureChangeEvent = new KeySignatureChangeEvent();
          keySignatureChangeEvent.delta = (int)(beat * ticksPerBeat);
          keySignatureChangeEvent.tone = measure.getTone();

          NoteStop noteStop = measure.getNoteStops().get(0);
          mapping.put(noteStop, keySignatureChangeEvent);
        }

        // The beat advances after the check, so each event gets its own measure's start.
        beat += measure.getTimeSignature().getDurationInBeat();
      }
    }

    return mapping;
  }

  /**
   * Counts earlier positions holding the very same NoteStop object, which is how many times this
   * stop has already played. Example: a stop at positions 2, 7 and 12 gives 2 for index 12.
   */
  private int countNumberOfRepeatedTimesBefore(List<NoteStop> noteStops, int index)
  {
    int cnt = 0;

    NoteStop noteStop1 = noteStops.get(index);
    for (int i=index-1; i>=0; i--)
    {
      NoteStop noteStop2 = noteStops.get(i);
      if (noteStop2==noteStop1)
      {
        cnt += 1;
      }
    }

    return cnt;
  }

  /**
   * Writes one note track chunk. Drums always use channel 9, the General MIDI percussion channel.
   * The body holds a channel prefix, track and instrument names, a program change, then the events
   * from getEventsForTrack, each preceded by its variable-length delta.
   */
  private void writeTrack(NoteTrack track) {

    List<Byte> list0 = stringToAscii("MTrk");
    writeArray(list0);

    List<Byte> list = new ArrayList<Byte>();
    
    Instrument instrument = track.getInstrument();
    int channel;
    //instrument is drum
    if (instrument == Instrument.DRUM) {
      channel = 9;
    } else {
      // Position in the flattened list that write() iterates; indexOf uses equals and returns the
      // first match.
      channel = flattenedSong.getTracks().indexOf(track);
      //avoid channel = 9
      if (channel >= 9) {
        // Other tracks use their index, shifted past 9. Index 14 becomes channel 15, and any
        // higher result gets an empty track.
        channel += 1;
      }

      //if the number of tracks > 15, not expected for now
      if (channel > 15) {
        // Body with only the end-of-track event, so the chunk is still emitted with no notes.
        list.add((byte) 0);
        list.add((byte) 0xff);
        list.add((byte) 0x2f);
        list.add((byte) 0x00);
        writeArray(getByteInBigEndienForInt(list.size()));
        writeArray(list);
        return;
      }

    }

    //header
    //metaEvent Type
    byte byte0 = (byte) 0;
    // Channel prefix meta FF 20 01, which ties the meta events that follow to this channel.
    list.add(byte0);
    
    byte byte1 = (byte) 0xff;
    list.add(byte1);
    
    byte byte2 = (byte) 0x20;
    list.add(byte2);
    
    byte byte3 = (byte) 0x01;
    list.add(byte3);
    
    byte channelByte = (byte)channel;
    list.add(channelByte);

      //end header
    
    
    //track name
    //metaEvent Type
    byte byte4 = (byte) 0;
    list.add(byte4);
    
    byte byte5 = (byte) 0xff;
    list.add(byte5);
    
    byte byte6 = (byte) 0x3;
    list.add(byte6);
    //len
    String trackName;
    // Names come from the instrument, or are empty when the song hides track names; an empty name
    // still writes a zero length byte.
    if (song.isShowTrackNames()) {
      trackName = MusicInstruments.getInstrumentName(track.getInstrument());
    } else {
      trackName = "";
    }

    // Single length byte, so the name must be under 256 characters.
    byte len = (byte)trackName.length();
    list.add(len);
    List<Byte> data = stringToAscii(trackName);
    list.addAll(data);

    //instrument name
    //metaEvent Type
    byte byteQQ = (byte) 0;
    list.add(byteQQ);
    
    byte byteWW = (byte) 0xff;
    list.add(byteWW);
    
    byte byteEE = (byte) 0x4;
    list.add(byteEE);
    
    // The same text is written again as meta FF 04, the instrument name.
    byte byteRR = (byte)trackName.length();
    list.add(byteRR);
    List<Byte> dataRR = stringToAscii(trackName);
    list.addAll(dataRR);


    //program change
     byte byte7 = (byte) 0;
     // Program change at delta 0, status C0 plus channel; the program byte is one less than the
     // value from getMidiProgramIndex.
     list.add(byte7);
     
     byte byte8 = (byte) (0xC0 | channel);
     list.add(byte8);
     
     byte byte9 = (byte) (MusicInstruments.getMidiProgramIndex(track.getInstrument())-1);
     list.add(byte9);


    // The returned events already hold relative deltas in playback order.
    List<Event> events = getEventsForTrack(track, channel);

    //write all events in time order
    for (int i = 0; i < events.size(); i++) {

      Event event = events.get(i);

      List<Byte> eventList = getVariableLengthValue(event.delta);
      list.addAll(eventList);

      // Each note message is written in full with its status byte, without running status.
      if (event.msg instanceof MidiMessage) {
        MidiMessage msg = (MidiMessage)event.msg;
        byte byteA1 = msg.eventTypeAndChanel;
        list.add(byteA1);
        
        byte byteB1 = msg.param1;
        list.add(byteB1);
        
        byte byteC1 = msg.param2;
        list.add(byteC1);
      } else if (event.msg instanceof LyricMessage) {
        // Lyric meta FF 05: a variable-length text length, then the text bytes; len matches the
        // data size because stringToAscii writes one byte per char.
        LyricMessage msg = (LyricMessage)event.msg;
        byte byteA1 = (byte)0xff;
        list.add(byteA1);
        
        byte byteB1 = (byte)0x5;
        list.add(byteB1);

        List<Byte> lenAsVar = getVariableLengthValue(msg.len);
        list.addAll(lenAsVar);
        
        List<Byte> byteCX = msg.data;
        list.addAll(byteCX);
      } else if (event instanceof KeySignatureChangeEvent) {
        Tone tone = ((KeySignatureChangeEvent) event).tone;

        byte byte_a = (byte) 0xff;  //Meta event
        list.add(byte_a);

        byte byte_b = (byte) 0x59;  //event type
        list.add(byte_b);

        byte byte_c = (byte) 2;     //data length
        list.add(byte_c);

        int keySignature = MusicTheoryHelper.getKeySignatureNumber(tone);
        byte byte_d = (byte) keySignature;
        list.add(byte_d);

        byte byte_e = (byte) 0;
        list.add(byte_e);
      }
    }

    
    //end of track
    //metaEvent Type
    byte byte91 = (byte) 0;
    list.add(byte91);
    
    byte byte92 = (byte) 0xff;
    list.add(byte92);
    
    byte byte93 = (byte) 0x2f;
    list.add(byte93);
    
    byte byte94 = (byte) 0x00;
    list.add(byte94);
    
    

    // The length covers only the body, as in writeTrack0.
    int trackLen = list.size();
    List<Byte> listTrackLen = getByteInBigEndienForInt(trackLen);
    writeArray(listTrackLen);
    
    writeArray(list);
  }

  private List<Event> getEventsForPitchedInstruments(NoteTrack track, int channel)
  {
    List<Event> events = new ArrayList<Event>();

    //adjust note stops' lengths
    List<NoteStop> allNoteStops = track.getAllNoteStopsFromMeasureIndex(0);

    Map<NoteStop, KeySignatureChangeEvent> keySignatureMapping = getKeySignatureEventMappingForTrack(track);

    //remove slured notes/notestops for non-playback purpose
    List<NoteStop> slurredToBeRemoved = new ArrayList<NoteStop>();
    for (int i=allNoteStops.size()-1; i > 0; i--) {
      NoteStop noteStop = allNoteStops.get(i);
      if (noteStop.isSlurred()) {

        List<SingleNote> slurredRemovedNotes = new ArrayList<SingleNote>();

        NoteStop prevNoteStop = null;
        if (i>0) {
          prevNoteStop = allNoteStops.get(i - 1);
        } else {
          prevNoteStop = null;
        }

        //filter out those slurred notes (such as A in G slur A line)
        for (SingleNote note : noteStop.getNotes()) {
          if (note.isNoteTied(prevNoteStop)) {
            slurredRemovedNotes.add(note);
          }
        }

        noteStop.getNotes().removeAll(slurredRemovedNotes);

        if (noteStop.getNotes().size() == 0) {
          slurredToBeRemoved.add(noteStop);
          if (prevNoteStop != null) {
            prevNoteStop.setOverridenNumOf1920ths((short) (prevNoteStop.getNumOf1920ths() + noteStop.getNumOf1920ths()));
          }
        }
      }
    }


    allNoteStops.removeAll(slurredToBeRemoved);


    //add note on events to events
    //add note off events
    int pendingDelta = 0;
    int singleStopDuration;
    int prev1920ths = MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE;
    int ticksPerFouth = ticksPerBeat / prev1920ths;
    for (int i=0; i < allNoteStops.size(); i++) {

      NoteStop noteStop = allNoteStops.get(i);

      //decide clef
      Clef clef = getClefForNoteStop(noteStop, track);

      //key signature event
      KeySignatureChangeEvent keySignatureChangeEvent = keySignatureMapping.get(noteStop);
      if (keySignatureChangeEvent != null)
      {
        keySignatureChangeEvent.delta = pendingDelta;
        events.add(keySignatureChangeEvent);

        pendingDelta = 0;
      }

      if (noteStop.isRestStop()) {
        singleStopDuration = noteStop.getNumOf1920ths() * ticksPerFouth;

        pendingDelta += singleStopDuration;

        continue;
      } else {
        singleStopDuration = noteStop.getNumOf1920ths() * ticksPerFouth;
      }
      
      
      
      //NOTE ON events for each STOP
      List<Event> noteOnEvents = new ArrayList<Event>();
      List<Event> noteOffEvents = new ArrayList<Event>();

      for (int j=0; j<noteStop.getNotes().size(); j++) {

        SingleNote note = noteStop.getNotes().get(j);

        //lyrics attached to the first single stop of each note stop (which can contain multiple notes)
        if (j == 0 && noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
          String lyric;
          if (noteStop.getLyrics().size() == 1) {
            //only one lyric per note stop
            lyric = noteStop.getLyrics().get(0);
          } else {
            //cycling through lyrics based on how many times the stop has been played
            int repeatTimes = countNumberOfRepeatedTimesBefore(allNoteStops, i);

            int lyricIndex = repeatTimes % noteStop.getLyrics().size();
            lyric = noteStop.getLyrics().get(lyricIndex);
          }
          lyric += " ";

          LyricMessage lyricMsg = new LyricMessage();
          lyricMsg.len = lyric.length();
          lyricMsg.data = stringToAscii(lyric);

          Event event = new Event();
          event.msg = lyricMsg;
          event.delta = pendingDelta;
          events.add(event);
          pendingDelta = 0;
        }

        if (j > 0) {
          pendingDelta = 0;
        }

        int note0 = note.getMidiIndex(clef) + track.getTransposingSemitone();
        MidiMessage msg0 = new MidiMessage();
        msg0.eventTypeAndChanel = (byte) (0x90 | channel);
        msg0.param1 = (byte) note0;
        msg0.param2 = (byte) 64;

        Event event = new Event();
        event.delta = pendingDelta;

        event.msg = msg0;

        noteOnEvents.add(event);

        //collect note off events
        MidiMessage msg1 = new MidiMessage();
        msg1.eventTypeAndChanel = (byte) (0x80 | channel);
        msg1.param1 = (byte) note0;
        msg1.param2 = (byte) 64;
        event = new Event();
        event.msg = msg1;
        event.delta = j == 0 ? singleStopDuration : 0;
        noteOffEvents.add(event);
      }

      events.addAll(noteOnEvents);
      events.addAll(noteOffEvents);

      pendingDelta = 0;
    }

    if (allNoteStops.size() > 0 && !allNoteStops.get(allNoteStops.size() - 1).isRestStop()) {

      SingleNote note1 = allNoteStops.get(allNoteStops.size() - 1).getNotes().get(0);
      MidiMessage msg1 = new MidiMessage();

      msg1.eventTypeAndChanel = (byte) (0x80 | channel);
      msg1.param1 = (byte) (note1.getMidiIndex(getClefForNoteStop(allNoteStops.get(allNoteStops.size() - 1), track)));
      msg1.param2 = (byte) 64;
      Event event = new Event();
      event.delta = pendingDelta;
      event.msg = msg1;
      events.add(event);
    }

    return events;
  }

  /**
   * Returns the clef of the first measure whose voice-1 or voice-2 list contains the stop
   * (contains uses equals), or the track's clef if none does. Each call scans the measures from
   * the start.
   */
  private Clef getClefForNoteStop(NoteStop noteStop, NoteTrack track) {
    for (Measure measure: track.getMeasures()) {
      if (measure.getNoteStops().contains(noteStop)) {
        return measure.getClef();
      } else if (measure.getNoteStops2().contains(noteStop)) {
        return measure.getClef();
      }
    }
    return track.getClef();
  }

  /**
   * Builds the events for both voices. Each event first gets an absolute timestamp in ticks; after
   * a stable sort on timestamp, delta becomes the gap to the previous event. Only voice 1 produces
   * lyrics.
   */
  private List<Event> getEventsForTrack(NoteTrack track, int channel) {
    List<Event> events = new ArrayList<Event>();

    //adjust note stops' lengths
    List<NoteStop> allNoteStops1 = track.getAllNoteStopsFromMeasureIndex(0, 1);
    //adjust note stops' lengths
    List<NoteStop> allNoteStops2 = track.getAllNoteStopsFromMeasureIndex(0, 2);

    //remove slured notes/notestops for non-playback purpose
    List<NoteStop> slurredToBeRemoved = new ArrayList<NoteStop>();
    //only for voice 1 yet
    for (int i=allNoteStops1.size()-1; i > 0; i--) {
      NoteStop noteStop = allNoteStops1.get(i);
      // A note of a slurred voice-1 stop counts as removable when isNoteTied says it continues the
      // previous stop. Index 0 is never checked because the loop stops at 1.
      if (noteStop.isSlurred()) {

        List<SingleNote> slurredRemovedNotes = new ArrayList<SingleNote>();

        NoteStop prevNoteStop = null;
        if (i>0) {
          prevNoteStop = allNoteStops1.get(i - 1);
        } else {
          prevNoteStop = null;
        }

        //filter out those slurred notes (such as A in G slur A line)
        for (SingleNote note : noteStop.getNotes()) {
          if (note.isNoteTied(prevNoteStop)) {
            slurredRemovedNotes.add(note);
          }
        }

        // The stop is dropped only when every note is tied, and its length is added to the
        // previous stop's overridden length; a partly tied stop plays whole.
        if (noteStop.getNotes().size() == slurredRemovedNotes.size()) {
          slurredToBeRemoved.add(noteStop);
          if (prevNoteStop != null) {
            prevNoteStop.setOverridenNumOf1920ths((short) (prevNoteStop.getNumOf1920ths() + noteStop.getNumOf1920ths()));
          }
        }
      }
    }

    //voice 2
    for (int i=allNoteStops2.size()-1; i > 0; i--) {
      NoteStop noteStop = allNoteStops2.get(i);
      // In voice 2 every slurred stop is dropped and merged into the previous stop, with no check
      // of its notes.
      if (noteStop.isSlurred()) {
        slurredToBeRemoved.add(noteStop);

        //for the first slur of a slur-line, we need to add the last stop's duration again
        NoteStop prevNoteStop = null;
        if (i>0) {
          prevNoteStop = allNoteStops2.get(i - 1);
        } else {
          prevNoteStop = null;
        }
        if (prevNoteStop != null) {
          prevNoteStop.setOverridenNumOf1920ths((short) (prevNoteStop.getNumOf1920ths() + noteStop.getNumOf1920ths()));
        }
      }
    }

    // One removal list serves both voices; removeAll drops every element equal to a listed stop.
    allNoteStops1.removeAll(slurredToBeRemoved);

    allNoteStops2.removeAll(slurredToBeRemoved);

    //add note on events to events
    //add note off events
    int singleStopDuration;
    int prev1920ths = MusicTheoryHelper.NUM_OF_1920THS_PER_QUARTER_NOTE;
    // Ticks per 1920th unit by integer division, exact only when the per-quarter constant divides
    // ticksPerBeat.
    int ticksPerFouth = ticksPerBeat / prev1920ths;

    // Here pendingDelta is the absolute start tick of the current stop; rests only move it
    // forward.
    int pendingDelta = 0;
    //for voice 1
    for (int i=0; i < allNoteStops1.size(); i++) {

      NoteStop noteStop = allNoteStops1.get(i);

      //decide clef
      Clef clef = getClefForNoteStop(noteStop, track);

      singleStopDuration = noteStop.getNumOf1920ths() * ticksPerFouth;

      if (noteStop.isRestStop()) {
        pendingDelta += singleStopDuration;
        continue;
      }

      for (int j = 0; j < noteStop.getNotes().size(); j++) {

        SingleNote note = noteStop.getNotes().get(j);

        //lyrics attached to the first single stop of each note stop (which can contain multiple notes)
        if (j == 0 && noteStop.getLyrics() != null && noteStop.getLyrics().size() > 0) {
          String lyric;
          if (noteStop.getLyrics().size() == 1) {
            //only one lyric per note stop
            lyric = noteStop.getLyrics().get(0);
          } else {
            //cycling through lyrics based on how many times the stop has been played
            int repeatTimes = countNumberOfRepeatedTimesBefore(allNoteStops1, i);

            // Example: a stop with 2 lyrics that has played twice before gives 2 % 2 = 0, the
            // first lyric again.
            int lyricIndex = repeatTimes % noteStop.getLyrics().size();
            lyric = noteStop.getLyrics().get(lyricIndex);
          }
          // A space is appended and counted in len.
          lyric += " ";

          LyricMessage lyricMsg = new LyricMessage();
          lyricMsg.len = lyric.length();
          lyricMsg.data = stringToAscii(lyric);

          Event event = new Event();
          event.msg = lyricMsg;
          // The lyric shares the timestamp of the stop's first note-on and is added before it.
          event.timestamp = pendingDelta;
          events.add(event);
        }

        // Pitch is the clef-based MIDI index shifted by the track's transposition; both the
        // note-on and the note-off use velocity 64.
        int note0 = note.getMidiIndex(clef) + track.getTransposingSemitone();
        MidiMessage msg0 = new MidiMessage();
        msg0.eventTypeAndChanel = (byte) (0x90 | channel);
        msg0.param1 = (byte) note0;
        msg0.param2 = (byte) 64;

        Event event = new Event();
        event.timestamp = pendingDelta;

        event.msg = msg0;

        events.add(event);
        //collect note off events
        MidiMessage msg1 = new MidiMessage();
        msg1.eventTypeAndChanel = (byte) (0x80 | channel);
        msg1.param1 = (byte) note0;
        msg1.param2 = (byte) 64;
        event = new Event();
        event.msg = msg1;

        // Example: at 480 ticks per beat, the extra 100000 ticks hold the last notes for about 208
        // beats.
        if (playInfinitive && i == allNoteStops1.size() - 1) {
          event.timestamp = pendingDelta + 100000;
        } else {
          event.timestamp = pendingDelta + singleStopDuration;
        }
        events.add(event);
      }
      // Advances by the stop's length once, after all its notes, so the notes of a chord share one
      // start.
      pendingDelta += singleStopDuration;
    }

    //for voice 2
    pendingDelta = 0;
    for (int i=0; i < allNoteStops2.size(); i++) {
      NoteStop noteStop = allNoteStops2.get(i);
      Clef clef = getClefForNoteStop(noteStop, track);
      singleStopDuration = noteStop.getNumOf1920ths() * ticksPerFouth;

      if (noteStop.isRestStop()) {
        pendingDelta += singleStopDuration;
        continue;
      }

      for (int j = 0; j < noteStop.getNotes().size(); j++) {

        SingleNote note = noteStop.getNotes().get(j);


        int note0 = note.getMidiIndex(clef) + track.getTransposingSemitone();
        MidiMessage msg0 = new MidiMessage();
        msg0.eventTypeAndChanel = (byte) (0x90 | channel);
        msg0.param1 = (byte) note0;
        msg0.param2 = (byte) 64;

        Event event = new Event();
        event.timestamp = pendingDelta;

        event.msg = msg0;

        events.add(event);
        //collect note off events
        MidiMessage msg1 = new MidiMessage();
        msg1.eventTypeAndChanel = (byte) (0x80 | channel);
        msg1.param1 = (byte) note0;
        msg1.param2 = (byte) 64;
        event = new Event();
        event.msg = msg1;

        if (playInfinitive && i == allNoteStops2.size() - 1) {
          event.timestamp = pendingDelta + 100000;
        } else {
          event.timestamp = pendingDelta + singleStopDuration;
        }
        events.add(event);
      }
      pendingDelta += singleStopDuration;
    }

    // The sort is stable: at equal timestamps voice 1 stays ahead of voice 2, and a note-off from
    // one stop stays ahead of the next stop's note-on, so a repeated pitch is released before it
    // sounds again.
    Collections.sort(events, new Comparator<Event>() {
      @Override
      public int compare(Event o1, Event o2) {
        return o1.timestamp - o2.timestamp;
      }
    });

    // Example: timestamps 0, 0, 480, 480 give deltas 0, 0, 480, 0.
    for (int i=0; i<events.size(); i++) {
      Event event = events.get(i);
      if (i == 0)
      {
        event.delta = event.timestamp;
      }
      else
      {
        Event prevEvent = events.get(i-1);
        event.delta = event.timestamp - prevEvent.timestamp;
      }
    }

    return events;
  }
  
  /**
   * Call once per writer: bytes are only appended, so a second call adds a second file after the
   * first. The header comes first, then the tempo track, then one chunk per flattened track in
   * list order.
   */
  public void write() {

    writeHeader();

    writeTrack0();

    for (NoteTrack track : flattenedSong.getTracks()) {
      writeTrack(track);
    }
  }

  public boolean isPlayInfinitive() {
    return playInfinitive;
  }

  /**
   * Read only in getEventsForTrack, so it must be set before write().
   */
  public void setPlayInfinitive(boolean playInfinitive) {
    this.playInfinitive = playInfinitive;
  }
}
