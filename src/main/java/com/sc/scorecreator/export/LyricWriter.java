/*
 * Builds a plain-text lyric string from a flattened copy of the song. write picks the first track,
 * in order, that has lyric lines, and appends each note stop's lyric with spaces between words.
 * getData returns the string that the last write built.
 */
package com.sc.scorecreator.export;

import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.Song;

import java.util.List;

public class LyricWriter implements ISongWriter{

	Song song;
	String data;
	
	public LyricWriter(Song song) {
		super();
		this.song = song.getFlattenedSong();
	}

	@Override
	public void write() {
		NoteTrack track = null;
		for(int i=0;i<song.getTracks().size();i++){
			if(song.getNumberOfLyricLinesOfTrackIndex(i, false) > 0){
				track = song.getTracks().get(i);
				break;
			}
		}
		
		final List<NoteStop> noteStops = track.getAllNoteStopsFromMeasureIndex(0);
		
		data = "";
		for(int i=0;i<noteStops.size();i++){
			
			NoteStop ns = noteStops.get(i);
			
			if(ns.getLyrics() != null && ns.getLyrics().size() > 0){
				
				
				String lyric;
				if(ns.getLyrics().size() == 1){
					lyric = ns.getLyrics().get(0);
				}else{
					// A note stop that appears again in the list as the same object takes a later
					// lyric line. For example, with 2 lyrics and 3 earlier occurrences, the index
					// is 3 % 2 = 1.
					int lyricIndexIndex = countNumberOfRepeatedTimesBefore(noteStops,i);
					
					lyricIndexIndex = lyricIndexIndex % ns.getLyrics().size();
					
					lyric = ns.getLyrics().get(lyricIndexIndex);
				}
				
				data += lyric;
				
				// A syllable ending in "-" joins the next one without a space, so "hel-" followed
				// by "lo" gives "hel-lo ".
				if(!lyric.endsWith("-")){
					data += " ";
				}
			}
		}
		
	}
	
	private int countNumberOfRepeatedTimesBefore(List<NoteStop> noteStops,int index){
		
		NoteStop ns = noteStops.get(index);
		int times = 0;
		for(int i= index -1 ;i>=0;i--){
			// Counts earlier occurrences by identity, not by equals.
			if(noteStops.get(i) == ns){
				times++;
			}
		}
		
		return times;
	}
	
	public String getData(){
		return data;
	}
	
	@Override
	public void close() {
		
	}
}
