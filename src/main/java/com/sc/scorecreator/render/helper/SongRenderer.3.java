package com.sc.scorecreator.render.helper;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.command.lyric.LyricChangeCommand;
import com.sc.scorecreator.model.music.MusicTheoryHelper;
import com.sc.scorecreator.model.music.NoteStop;
import com.sc.scorecreator.model.music.NoteTrack;
import com.sc.scorecreator.model.music.SingleNote;
import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.render.ui.UIMusicStaff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Places lyric boxes, chord, dynamics and finger labels as views in the main AbsoluteLayout on top
 * of the staves. The maps cache these views per note stop or note, so a re-render moves and
 * updates the existing views instead of adding new ones.
 */
public class SongRenderer {

	float fingerFontSize, chordFontSize;
	Song song;
	List<UIMusicStaff> musicStaves;
	Typeface lyricFont, dynamicFont, fingerNumberFont, chordFont;
	Map<UIMusicStaff, List<EditText>> staffLyricBoxesMapping;
	Map<NoteStop, List<EditText>> noteStopLyricBoxMapping;
	/**
	 * Reverse of noteStopLyricBoxMapping. Every box created for a stop is put in both maps.
	 */
	Map<EditText, NoteStop> lyricBoxNoteStopMapping;
	Map<NoteStop, TextView> noteStopChordLabelMapping;
	Map<NoteStop, TextView> noteStopDynamicsLabelMapping;
	Map<SingleNote, TextView> noteStopFingerNumberLabelMapping;
	SongEditingActivity songEditingActivity;

	LyricChangeCommand cmdForEditingTextBox;
	String editingTextBoxBeginEditingText;
	
	private List<EditText> getAllLyricBoxesForStaffIndex(int trackIndex) {
		List<EditText> boxes = new ArrayList<EditText>();
		UIMusicStaff staff = musicStaves.get(trackIndex);
		if (staffLyricBoxesMapping.containsKey(staff)){
			boxes.addAll(staffLyricBoxesMapping.get(staff));
		}
		return boxes;
	}
	
	/**
	 * 显示STAFF下面的歌词编辑框
	 */
	private void showLyricsForStaffIndex(int staffIndex,Set<EditText> alreadyFixedBoxes, List<EditText> newBoxes) {
		UIMusicStaff staff = musicStaves.get(staffIndex);
		List<EditText> lyricBoxes;
		if (staffLyricBoxesMapping.containsKey(staff)){
			lyricBoxes =staffLyricBoxesMapping.get(staff);
		}else{
			lyricBoxes = new ArrayList<EditText>();
			staffLyricBoxesMapping.put(staff, lyricBoxes);
		}
		// The list kept in the map is reused, so it is cleared and refilled rather than replaced.
		lyricBoxes.clear();
		List<NoteStop> noteStops = staff.getNoteStops();
		List<Float> noteStopRenderPositions = staff.getNoteStopRenderPositions();
		// Iterates render positions. noteStops is read with the same index, so it must be at least
		// as long.
		for (int i=0; i < noteStopRenderPositions.size();i++){
			// 这个循环主要的目的就是显示歌词。当然对现有的歌词编辑框，改变其内容，在新的编辑框，新建并初始化
			NoteStop stop  = noteStops.get(i);
			List<EditText> boxesForNoteStop = null;
			if (noteStopLyricBoxMapping.containsKey(stop)){
				boxesForNoteStop = noteStopLyricBoxMapping.get(stop);
				for (EditText box : boxesForNoteStop){
				}
			}else if (!stop.isRestStop()){
				boxesForNoteStop = new ArrayList<EditText>();
				for (int j=0;j<stop.getLyrics().size();j++){
					final EditText et = new EditText(ApplicationData.appContext);
					et.setSingleLine(true);
					et.setTypeface(lyricFont);
					et.setBackgroundColor(Color.TRANSPARENT);
					et.setTextColor(Color.BLACK);
					et.setGravity(Gravity.CENTER);
					et.setInputType(InputType.
					TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					et.setOnFocusChangeListener(new View.OnFocusChangeListener(){
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus){
								songEditingActivity.hideAllKeyboards();
								beginEditingLyricBox(et);
							}
						}
						
					});
					et.addTextChangedListener(new TextWatcher(){
						@Override
						public void afterTextChanged(Editable arg0) {
							
						}

						@Override
						public void beforeTextChanged(CharSequence arg0,
								int arg1, int arg2, int arg3) {
						}

						@Override
						public void onTextChanged(CharSequence seq, int start,
								int before, int count) {
							// Ignores text written by setTextForTextFieldProgrammatically,
							// including the trim just below.
							if (changeTextProgrammatically){
								return;
							}
							// Only the focused box reacts, so text set on other boxes is never
							// treated as user input.
							if (songEditingActivity.getCurrentFocus() == et){
								final String str = seq.toString();
								boolean moveToNextLyricBox = false;
								String newStr = str;
								// 以空格结尾时去掉空格；以空格或"-"结尾时跳到下一个歌词框
								if (str.endsWith(" ") || str.endsWith("-")){
									if(str.endsWith(" ")){
										newStr = str.trim();
										setTextForTextFieldProgrammatically(et, newStr);
									}
									moveToNextLyricBox = true;
								}
								
								// Compared with the text the box had when editing began. Typing
								// back the original text records nothing.
								if (!newStr.equals(editingTextBoxBeginEditingText)){
									// One command per editing session. The first change creates
									// it, and later keystrokes update the same command's lyric and
									// execute it again.
									if (cmdForEditingTextBox == null){
										NoteStop stop = lyricBoxNoteStopMapping.get(et);
										int lyricIndex = getLyricBoxIndex(et);
										cmdForEditingTextBox =
										new LyricChangeCommand(SongRenderer.this,
										stop, newStr, lyricIndex);
										cmdForEditingTextBox.execute();
										addCommand(cmdForEditingTextBox);
									}else{
										cmdForEditingTextBox.setLyric(newStr);
										cmdForEditingTextBox.execute();
										addCommand(cmdForEditingTextBox); 
									}
								}
								
								if (moveToNextLyricBox){
									EditText nextBox = getNextLyricBox(et);
									boolean result = false;
									if (nextBox != null){
										result = nextBox.requestFocus(View.FOCUS_RIGHT);
										// The focus listener already calls beginEditingLyricBox.
										// Calling it again here makes sure the next box starts its
										// own command with its own baseline.
										if (result){
											beginEditingLyricBox(nextBox);
										}
									}
								}
							}
						}
					});
					
					boxesForNoteStop.add(et);
					lyricBoxNoteStopMapping.put(et, stop);
				}
				noteStopLyricBoxMapping.put(stop, boxesForNoteStop);
			}
			
			// 设置编辑框内容和位置；已在主布局中的编辑框只更新位置，其它的加入主布局
			if (boxesForNoteStop != null && boxesForNoteStop.size() == stop.getLyrics().size()){
				lyricBoxes.addAll(boxesForNoteStop);
				newBoxes.addAll(boxesForNoteStop);
				for (int j=0;j<stop.getLyrics().size();j++){
					EditText box = boxesForNoteStop.get(j);
					String str = stop.getLyrics().get(j);
					setTextForTextFieldProgrammatically(box, str);
					box.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  song.getSongFormat().getLyricFontSize());
				    
					// Staves come one per visible track in each system. An index below the track
					// count means the first system, which uses a different left offset.
					float x = staffIndex < song.getVisibleTracks().size() ? songEditingActivity.getDefaultFirstStaffX() :
					    songEditingActivity.getDefaultNormalStaffX();
					// Width is the text width in px plus 6dp, with a minimum of 20dp. At density
					// 2, a text 10px wide gives 10 + 12 = 22px, which is raised to 40px.
					float lineWidth = TextUtils.getTextWidth(str, song.getSongFormat().getLyricFontSize()  * ApplicationData.density) +  6*ApplicationData.density;
					if (lineWidth <  20 * ApplicationData.density){
						lineWidth = 20 * ApplicationData.density;
					}
					
					// Centres the box on the note stop and shifts it 3dp right. At x=50, position
					// 100, width 40, density 2: 50 + 100 - 20 + 6 = 136.
					int boxX = (int)(x + noteStopRenderPositions.get(i) - lineWidth / 2 + 3 * ApplicationData.density);

					int boxY = (int) (((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y + song.getSongFormat().getStaffHeight() * ApplicationData.density +
					 j * SongEditingActivity.LYRIC_BOX_HEIGHT  - SongEditingActivity.LYRIC_BOX_HEIGHT);
					
					AbsoluteLayout.LayoutParams boxLayout =
									new AbsoluteLayout.LayoutParams(
									(int)lineWidth,  SongEditingActivity.LYRIC_BOX_HEIGHT,
									boxX, boxY );
					box.setPadding(0,0,0,0);
					// Boxes already in the main layout only get new params; others are added to
					// it.
					if (alreadyFixedBoxes.contains(box)){
						box.setLayoutParams(boxLayout);
					}else{
						songEditingActivity.getMainLayout().addView(box,boxLayout);
					}
				}
			}
		}
	}
	
	/**
	 * Starts a new session: the next change creates a fresh command, and the current text becomes
	 * the baseline.
	 */
	private void beginEditingLyricBox(EditText et){
		cmdForEditingTextBox = null;
		editingTextBoxBeginEditingText = et.getText().toString();
	}
	
	/**
	 * setText fires the TextWatcher synchronously, so this flag is raised around it to tell
	 * onTextChanged that the change did not come from typing. Without it, every re-render or undo
	 * would record a new LyricChangeCommand.
	 */
	boolean changeTextProgrammatically;
	private void setTextForTextFieldProgrammatically(EditText et, String text){
		changeTextProgrammatically  = true;
		et.setText(text,TextView.BufferType.EDITABLE);
		changeTextProgrammatically  = false;
	}
	
	/**
	 * Does nothing when the stop has no boxes or the index is out of range. Text is set
	 * programmatically, so no command is recorded.
	 */
	public void setTextForLyricBoxOfNoteStop(NoteStop stop, int index, String text){
		List<EditText> boxes = this.noteStopLyricBoxMapping.get(stop);
		if (boxes != null && boxes.size()>index){
			EditText box = boxes.get(index);
			setTextForTextFieldProgrammatically(box, text);
			scrollToNoteStop(stop);
		}
	}

	/**
	 * The box's position in its stop's list, which is its lyric line.
	 */
	private int getLyricBoxIndex(EditText et){
		NoteStop stop = lyricBoxNoteStopMapping.get(et);
		List<EditText> lyricBoxesForAdd = noteStopLyricBoxMapping.get(stop);
		int index = lyricBoxesForAdd.indexOf(et);
		return index;
	}
	
	/**
	 * 拿到下一个非休止符NoteStop上同一行的歌词框
	 */
	private EditText getNextLyricBox(EditText et){
		NoteStop noteStop = lyricBoxNoteStopMapping.get(et);
		int indexInList = getLyricBoxIndex(et);
		if (noteStop != null){
			NoteStop nextNoteStop = song.getNoteStopAfterNoteStop(noteStop);
			while (nextNoteStop != null && nextNoteStop.isRestStop()){
				nextNoteStop = song.getNoteStopAfterNoteStop(nextNoteStop);
			}
			if (nextNoteStop != null){
				List<EditText> boxesOfSubsequentNoteStop = noteStopLyricBoxMapping.get(nextNoteStop);
				if (indexInList >=0 && indexInList < boxesOfSubsequentNoteStop.size()){
					return boxesOfSubsequentNoteStop.get(indexInList);
				}
			}
		}
		
		return null;
	}

	private EditText getPreviousLyricBox(EditText et){
		NoteStop noteStop = lyricBoxNoteStopMapping.get(et);
		int indexInList = getLyricBoxIndex(et);
		if (noteStop != null){
			NoteStop previousNoteStop = song.getNoteStopBeforeNoteStop(noteStop);
			while (previousNoteStop != null && previousNoteStop.isRestStop()){
				previousNoteStop = song.getNoteStopBeforeNoteStop(previousNoteStop);
			}
			if (previousNoteStop != null){
				List<EditText> boxesOfstopBefore = noteStopLyricBoxMapping.get(previousNoteStop);
				if (indexInList >=0 && indexInList < boxesOfstopBefore.size()){
					return boxesOfstopBefore.get(indexInList);
				}
			}
		}
		
		return null;
	}
	
	public void focusFirstLyricBoxOfTrackIndex(int trackIndex){
		int staffIndex = getStaffIndexContainingFirstLyricOfTrackIndex(trackIndex);
		UIMusicStaff staff = this.musicStaves.get(staffIndex);
		List<EditText> boxes = this.staffLyricBoxesMapping.get(staff);
		if (boxes.size()>0){
			EditText box = boxes.get(0);
			NoteStop stop = this.lyricBoxNoteStopMapping.get(box);
			if (stop != null){
				List<EditText> boxesOfStop = this.noteStopLyricBoxMapping.get(stop);
				if (boxesOfStop != null && boxesOfStop.size()>0){
					// Takes the last lyric line of the stop that owns the staff's first box.
					box = boxesOfStop.get(boxesOfStop.size()-1);
					box.requestFocus();
					
					scrollToNoteStop(stop);
				}
			}
		}
	}
	
	/**
	 * A track's staves sit at trackIndex plus multiples of the visible track count. Returns the
	 * first such staff with non-empty lyric text, otherwise the first with any boxes, otherwise 0.
	 */
	private int getStaffIndexContainingFirstLyricOfTrackIndex(int trackIndex){
		for (int index=trackIndex;index<musicStaves.size();index+=song.getVisibleTracks().size()){
			UIMusicStaff staff = musicStaves.get(index);
			List<EditText> lyricFields = staffLyricBoxesMapping.get(staff);
			if (lyricFields != null){
				for (EditText field : lyricFields){
					if (field.getText().toString().length() > 0){
						return index;
					}
				}
			}
		}
		for (int index=trackIndex;index<musicStaves.size();index+=song.getVisibleTracks().size()){
			UIMusicStaff staff = musicStaves.get(index);
			List<EditText> lyricFields = staffLyricBoxesMapping.get(staff);
			if (lyricFields != null && lyricFields.size()>0){
				return index;
			}
		}
		return 0;
	}
	
	/**
	 * Returns -1 when no staff holds the box.
	 */
	private int getStaffIndexForLyricBox(EditText box){
		int result = -1;
		for (int i=0;i<this.musicStaves.size();i++){
			UIMusicStaff staff = musicStaves.get(i);
			List<EditText> lyricBoxes = this.staffLyricBoxesMapping.get(staff);
			if(lyricBoxes !=null && lyricBoxes.indexOf(box) != -1){
				result = i;
				break;
			}
		}
		return result;
	}
	
	private void showChordsForStaffIndex(int index) {
		UIMusicStaff staff = musicStaves.get(index);
		NoteTrack track = song.getVisibleTracks().get(index%song.getVisibleTracks().size());
		List<NoteStop> noteStops = staff.getNoteStops();
		List<Float> noteStopRenderPositions = staff.getNoteStopRenderPositions();
		int x = index < song.getVisibleTracks().size() ? songEditingActivity.getDefaultFirstStaffX() :
			songEditingActivity.getDefaultNormalStaffX();
		for (int i=0; i < noteStopRenderPositions.size();i++){
			NoteStop stop  = noteStops.get(i);
			// Removes a stale chord label once the stop has no chord.
			if (stop.getChord() == null){
				if (noteStopChordLabelMapping.containsKey(stop)){
					TextView chordLabel = noteStopChordLabelMapping.get(stop);
					songEditingActivity.getMainLayout().removeView(chordLabel);
					noteStopChordLabelMapping.remove(stop);
				}
			}else{
				// 5 here is raw pixels, not dp. showChordForNoteStopAtLocation then centres the
				// label on this x and adds 3dp.
				int chordLabelX = (int) (x + noteStopRenderPositions.get(i)   + 5 );
				int chordLabelY;
				
				float noteStopCenterY = staff.getTopYForNoteStop(stop);
				float chordLabelStandardY = 0;
				// The label never sits lower than 7dp above the staff top. A higher note (smaller
				// y) pulls it further up.
				if (noteStopCenterY > staff.getStaffYTop() - 7 * ApplicationData.density){
					chordLabelStandardY = staff.getStaffYTop() - 7 * ApplicationData.density;
				}else{
					chordLabelStandardY = noteStopCenterY;
				}
				
				// A comment on the stop takes the 10dp above, so the label moves up.
				if (stop.getComment() != null && stop.getComment().length() >0){
					chordLabelStandardY -= 10*ApplicationData.density;
				}
				
				// 转换为主布局中的坐标
				chordLabelY = (int) (((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y
						+ chordLabelStandardY - 18 * ApplicationData.density);
				boolean isShowFingerOnTop = isShowFingerOnTop(track, stop);
				// Makes room for the finger label, which uses the same baseline but only 16dp up.
				if (isShowFingerOnTop){
					chordLabelY -= 10 * ApplicationData.density;
				}
				
				showChordForNoteStopAtLocation(stop, chordLabelX , chordLabelY);
			}
		}
	}

	private void showChordForNoteStopAtLocation(NoteStop stop , int x, int y) {
		TextView chordLabel = null;
		if (noteStopChordLabelMapping.containsKey(stop)){
			chordLabel = noteStopChordLabelMapping.get(stop);
		}else{
			chordLabel = new TextView(ApplicationData.appContext);
			chordLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, chordFontSize);
			chordLabel.setTextColor(Color.BLACK);
			chordLabel.setTypeface(chordFont);
			chordLabel.setGravity(Gravity.CENTER);
			noteStopChordLabelMapping.put(stop, chordLabel);
			
			AbsoluteLayout.LayoutParams layout = new AbsoluteLayout.LayoutParams(
					AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0);
			songEditingActivity.getMainLayout().addView(chordLabel, layout);
		}
		if (chordLabel != null){
			String chordStr = stop.getChord().toString();
			chordLabel.setText(chordStr);
			float chordStringWidth = TextUtils.getTextWidth(chordStr, chordFontSize * ApplicationData.density);
			int chordLabelBeginX = (int) (x - chordStringWidth / 2 + 3 * ApplicationData.density);
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) chordLabel.getLayoutParams();
			layoutParams.x = chordLabelBeginX;
			layoutParams.y = y;  
			layoutParams.height = (int) (16*ApplicationData.density);
		}
	}
	
	/**
	 * 非伴奏音轨上只有一个音符且标了指法时，指法显示在上方
	 */
	private boolean isShowFingerOnTop(NoteTrack track, NoteStop noteStop){
		boolean isDoubleLines =	!track.isAccompany() && noteStop.getNotes().size() == 1;
		if (isDoubleLines){
			SingleNote singleNote = noteStop.getNotes().get(0);
			if (singleNote.getFinger()!=null && singleNote.getFinger().length() > 0){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
		
	}
	
	private void showDynamicsForNoteStopAtLocation(NoteStop noteStop, int x, int y) {
		// Dynamics text size follows the staff size of the song format.
		float dynamicsFontSize = MusicStaffFontFactory.getInstance().getDynamicsFontSizeOfStaffSize(song.getSongFormat().getStaffSize());
        
		TextView dynamicsLabel = null;
		if (noteStopDynamicsLabelMapping.containsKey(noteStop)){
			dynamicsLabel = noteStopDynamicsLabelMapping.get(noteStop);
		}else{
			dynamicsLabel = new TextView(ApplicationData.appContext);
			dynamicsLabel.setTypeface(dynamicFont);
			dynamicsLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dynamicsFontSize);
			dynamicsLabel.setBackgroundColor(Color.TRANSPARENT);
			dynamicsLabel.setTextColor(Color.BLACK);
			dynamicsLabel.setGravity(Gravity.CENTER);
			noteStopDynamicsLabelMapping.put(noteStop, dynamicsLabel);
			songEditingActivity.getMainLayout().addView(dynamicsLabel);
		}
		if (dynamicsLabel != null){
			dynamicsLabel.setText(MusicTheoryHelper.getStringForDynamics(noteStop.getDynamics()));
			float dynamicsStringWidth = TextUtils.getTextWidth(dynamicsLabel.getText().toString(), dynamicsFontSize  * ApplicationData.density );
			int dynamicsLabelBeginX = (int) (x - dynamicsStringWidth / 2 + 3 * ApplicationData.density);
			AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
					AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, dynamicsLabelBeginX, y);
			dynamicsLabel.setLayoutParams(layoutParams); 						
		}
	}
	
	/**
	 * 显示STAFF的指法编码
	 * @param index STAFF下标
	 */
	private void showFingersForStaffIndex(int index) {
		UIMusicStaff staff = musicStaves.get(index);
		NoteTrack track = song.getVisibleTracks().get(index%song.getVisibleTracks().size());
		float staffY = ((AbsoluteLayout.LayoutParams)(staff.getLayoutParams())).y;
		List<NoteStop> noteStops = staff.getNoteStops();
		List<Float> noteStopRenderPositions = staff.getNoteStopRenderPositions();
		int x = index < song.getVisibleTracks().size() ? songEditingActivity.getDefaultFirstStaffX() :
			songEditingActivity.getDefaultNormalStaffX();
		for (int i=0; i < noteStopRenderPositions.size();i++){
			NoteStop stop  = noteStops.get(i);
			// Only single-note stops carry a finger label, keyed by the SingleNote. Multi-note
			// stops are neither shown nor cleaned up here.
			if (stop.getNotes().size() == 1){
				SingleNote singleNote = stop.getNotes().get(0);
				if (singleNote.getFinger() != null &&
									singleNote.getFinger().length() > 0){
					int fingerFontX = (int) (x + noteStopRenderPositions.get(i) );
					int fingerFontY;
					// On accompaniment tracks the finger sits 20dp above the staff's bottom edge.
					// On other tracks it goes above the staff with the same clamp as chords.
					if (track.isAccompany()){
						fingerFontY = (int) (staffY + song.getSongFormat().getStaffHeight() * ApplicationData.density  - 20 * SongEditingActivity.DENSITY);
					}else{
						float noteStopCenterY = staff.getTopYForNoteStop(stop);
						float fingerLabelStandardY = 0;
						if (noteStopCenterY > staff.getStaffYTop() - 7 * ApplicationData.density){
							fingerLabelStandardY = staff.getStaffYTop() - 7 * ApplicationData.density;
						}else{
							fingerLabelStandardY = noteStopCenterY;
						}
						
						if (stop.getComment() != null && stop.getComment().length() >0){
							fingerLabelStandardY -= 10 * ApplicationData.density;
						}
						
						fingerFontY = (int) (staffY + fingerLabelStandardY - 16 * ApplicationData.density);
					}
					
					showFingerNumberForSingleNoteAtLocation(singleNote, fingerFontX, fingerFontY);
				}else if (noteStopFingerNumberLabelMapping.containsKey(singleNote)){
					TextView fingerNumberLabel = noteStopFingerNumberLabelMapping.get(singleNote);
					songEditingActivity.getMainLayout().removeView(fingerNumberLabel);
					noteStopFingerNumberLabelMapping.remove(singleNote);
				}
			}
		}
	}

	private void showFingerNumberForSingleNoteAtLocation(SingleNote singleNote, int x, int y) {
		TextView fingerNumberLabel = null;
		if (noteStopFingerNumberLabelMapping.containsKey(singleNote)){
			fingerNumberLabel = noteStopFingerNumberLabelMapping.get(singleNote);
		}else{
			fingerNumberLabel = new TextView(ApplicationData.appContext);
			fingerNumberLabel.setTypeface(fingerNumberFont);
			fingerNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fingerFontSize);
			fingerNumberLabel.setBackgroundColor(Color.TRANSPARENT);
			fingerNumberLabel.setTextColor(Color.BLACK);
			fingerNumberLabel.setGravity(Gravity.CENTER);
			noteStopFingerNumberLabelMapping.put(singleNote, fingerNumberLabel);
			songEditingActivity.getMainLayout().addView(fingerNumberLabel);
		}
		if (fingerNumberLabel != null){
			fingerNumberLabel.setText(singleNote.getFinger());
			AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
					AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, x, y);
			fingerNumberLabel.setLayoutParams(layoutParams); 						
		}
	}
}
