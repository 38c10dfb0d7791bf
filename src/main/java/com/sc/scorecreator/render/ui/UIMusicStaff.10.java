package com.sc.scorecreator.render.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import app.model.Chord;
import model.Duration;
import app.model.GradualChange;
import model.Instrument;
import model.KeySignature;
import app.model.Mood;
import app.model.ScoreRect;
import app.model.Staff;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import util.ListUtils;

import helpers.CollectionHelper;

import app.ui3.AppSettings;
import display.BeatDividerPosition;
import app.ui3.CapoFormatter;
import app.ui3.NotationFontMetrics;

import rendering.Anchor;
import rendering.BeamGroup;
import rendering.BeamGroup2;
import rendering.BeamRule;
import rendering.LayoutOptions;
import rendering.NoteEntry;
import rendering.NoteLayout;
import rendering.StaffRenderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This is a single staff line, optionally with a lower staff. It keeps its geometry and per-note
 * lists and draws from them. All sizes are songFormat values scaled by AppSettings.density.
 */
public class UIMusicStaff extends TextView {
	private static final int LAYER1 = 1 ;
	
	private static final int NOTE_OUTER_SELECTED = 2 ;

	private static final float MIN_STAFF_WIDTH = 250.0f ;

	public boolean hasSelection;
	// clef of each upper staff note stop
	public ArrayList noteStopClefs;
	// clef of each lower staff note stop
	public ArrayList bottomGlyphs;
	public HashMap clefOverrides;
	/**
	 * Upper extent per upper note stop, aligned with noteStops.
	 */
	public ArrayList dotList;
	/**
	 * Lower extent per upper note stop, aligned with noteStops.
	 */
	public ArrayList noteStopRightPositions;
	public float firstMeasureOffset;
	public float staffRight; // end of staff
	public float barlineOffset;
	public float lineSpacing;
	public boolean drawWaitingMeasure;
	public float staffTop;
	public float staffBottom;
	public float ledgerLineLength;
	public LayoutOptions waitingMeasureRenderInfo;
	public float lineSpacing2; // lineSpacing / 8
	public boolean showGuides;
	// measure start position is the left of each measure 
	public ArrayList measureStartPositions;
	// upper staff notes
	public List noteStops;
	public List noteStopRenderPositions; // x positions for drawing note stops
	public ArrayList chordNoteStops;
	public NotationFontMetrics fontMetrics;
	public List noteStops2; // lower staff notes
	public List noteStopRenderPositions2;
	public ArrayList chordNoteStops2;
	/**
	 * Absolute x of each chord member.
	 */
	public HashMap cache;
	public List measureBeatDividerPositions;
	public String fontName;
	public ArrayList measures;
	public SongEditingActivity activity;
	// barline offset positions is the left of each measure except for the last barline
	public ArrayList barlineXs;
	public StaffRenderInfo musicStaffRenderInfo;
	public ScoreRect songFormat;
	public String label;
	public int cursorIndex;
	public Staff track;
	public boolean compactMode;
	public Instrument instrument;
	public Typeface musicTypeface;
	public float fontSize; // font size for music stuff
	public Typeface boldFont;
	public float fontSize2; // font size for text
	public int defaultColor;
	public int highlightColor;
	public Mood staffClef;
	public KeySignature tone;
	/**
	 * Entry kind of each upper note stop, aligned with noteStops.
	 */
	public ArrayList noteList;
	public Duration timeSignature;
	/**
	 * Entry kind of each lower note stop, aligned with noteStops2.
	 */
	public ArrayList beamList;
	public boolean firstStaff;
	public boolean isDirty;
	public ArrayList highlightedNotes;
	public ArrayList selectedNotes;
	public ArrayList chordPrimaryNoteStops;
	public ArrayList beatGroups;
	public ArrayList beatGroups2;
	public boolean flagY;
	public ArrayList bracketLines;
	public boolean showBeats;
	public ArrayList extraMarks;
	public int activeVoice;
	public boolean dragging;
	public boolean allowEdit;
	public boolean touchedLedgerTop;
	public boolean touchedLedgerBottom;

	public void setDrawSectionNames(boolean value) {
		this.dragging = value;
	}

	public void setDrawWaitingMeasure(boolean value) {
		this.drawWaitingMeasure = value;
	}

	public void setFirstStaff(boolean value) {
		this.firstStaff = value;
	}

	public void setInstrument(Instrument value) {
		this.instrument = value;
	}

	public void setLastStaff(boolean value) {
		this.isDirty = value;
	}

	public void setMeasureAfterLastMeasureSelected(boolean value) {
		this.hasSelection = value;
	}

	public void setMeasureBeatDividerPositions(List<BeatDividerPosition> value) {
		this.measureBeatDividerPositions = value;
	}

	public void setMeasureLineNumber(int value) {
		this.activeVoice = value;
	}

	public void setMusicStaffRenderInfo(StaffRenderInfo value) {
		this.musicStaffRenderInfo = value;
		
		// fontMetrics and songFormat must already be set. Both are read here before the null check
		// on value, so a null render info still needs them.
		fontSize = fontMetrics.stemLengthForSize(this.songFormat.height);
		fontSize2 = 12.0f * AppSettings.density;
		float height = this.songFormat.height;
		float offset;
		// Heights 4 to 16 take a measured width from fontMetrics. Any other height falls back to
		// density * height * 1.833, so height 20 at density 2 gives 73.32.
		if (height == 4.0f) {
			offset = fontMetrics.keyWidth0At4;
		} else if (height == 5.0f) {
			offset = fontMetrics.keyWidth0At5;
		} else if (height == 6.0f) {
			offset = fontMetrics.keyWidth0At6;
		} else if (height == 7.0f) {
			offset = fontMetrics.keyWidth0At7;
		} else if (height == 8.0f) {
			offset = fontMetrics.keyWidth0At8;
		} else if (height == 9.0f) {
			offset = fontMetrics.keyWidth0At9;
		} else if (height == 10.0f) {
			offset = fontMetrics.keyWidth0At10;
		} else if (height == 11.0f) {
			offset = fontMetrics.keyWidth0At11;
		} else if (height == 12.0f) {
			offset = fontMetrics.keyWidth0At12;
		} else if (height == 13.0f) {
			offset = fontMetrics.keyWidth0At13;
		} else if (height == 14.0f) {
			offset = fontMetrics.keyWidth0At14;
		} else if (height == 15.0f) {
			offset = fontMetrics.keyWidth0At15;
		} else if (height == 16.0f) {
			offset = fontMetrics.keyWidth0At16;
		} else {
			offset = AppSettings.density * (height * 1.833f);
		}
		barlineOffset = offset;
		
		// With height 5 and density 2, lineSpacing = 60. With baseline 100, staffTop = 100 - 30 =
		// 70 and staffBottom = 130. ledgerLineLength is the middle at 100, and lineSpacing2 = 7.5.
		lineSpacing = 6.0f * this.songFormat.height * AppSettings.density;
		staffTop = (this.songFormat.baseline * AppSettings.density / 2.0f) - (lineSpacing / 2.0f);
		staffBottom = staffTop + lineSpacing;
		ledgerLineLength = staffTop + (lineSpacing / 2.0f);
		lineSpacing2 = lineSpacing / 8.0f;
		// Every per-note list is emptied before the rebuild. The upper lists (noteStops,
		// noteStopRenderPositions, noteList, noteStopClefs, dotList, noteStopRightPositions) get
		// exactly one entry per anchored upper entry, so they stay aligned by index. Leftovers
		// from an earlier call would shift those indexes.
		this.measureStartPositions.clear();
		this.noteStops.clear();
		this.chordNoteStops.clear();
		this.noteStops2.clear();
		this.chordNoteStops2.clear();
		this.noteStopRenderPositions.clear();
		this.noteStopRenderPositions2.clear();
		this.noteList.clear();
		this.beamList.clear();
		this.dotList.clear();
		this.noteStopRightPositions.clear();
		this.highlightedNotes.clear();
		this.selectedNotes.clear();
		this.chordPrimaryNoteStops.clear();
		this.beatGroups.clear();
		this.beatGroups2.clear();
		this.bracketLines.clear();
		this.extraMarks.clear();
		this.noteStopClefs.clear();
		this.bottomGlyphs.clear();
		this.cache.clear();
		this.clefOverrides.clear();
		this.measures.clear();
		this.barlineXs.clear();
		
		// This is set on every rebuild, whatever the input.
		this.compactMode = true;
		if (value != null) {
			float x = 0.0f;
			for (int n = 0; n < value.layouts.size(); ++n) {
				LayoutOptions layout = (LayoutOptions)value.layouts.get(n);
				// measureStartPositions gets one start per layout plus the closing end added after
				// the loop, so its size is layouts + 1. x advances by every layout's width, hidden
				// ones included.
				this.measureStartPositions.add(x);
				if (n == 0) {
					firstMeasureOffset =  layout.leftPadding;
				}
				if(layout.measure != null) {
					this.measures.add(layout.measure);	
				}
				// we always add a barline here, ignore the last one
				this.barlineXs.add(x);
				
				if (!layout.hidden) {
					ArrayList upperStaff = layout.noteEntries;
					for (NoteEntry note : (ArrayList<NoteEntry>) upperStaff) {
						if (note.anchor!= null) {
							this.noteStops.add(note.note);
							this.noteStopRenderPositions.add(x + note.offsetX);
							this.noteList.add(note.kind);
							this.noteStopClefs.add(layout.measure.staffType);

							if (note.kind == LAYER1) {
								this.highlightedNotes.add(note.note);
							}

							if (note.kind == NOTE_OUTER_SELECTED) {
								this.selectedNotes.add(note.note);
							}

							// cache maps each chord member to its absolute x. A member seen twice
							// keeps only its last x.
							if (note.subEntries != null) {
								for (NoteEntry e : (ArrayList<NoteEntry>) note.subEntries) {
									this.chordNoteStops.add(e.note);
									this.cache.put(e.note, x + e.offsetX);
									if (e.kind == LAYER1) {
										this.chordPrimaryNoteStops.add(e.note);
									}
									this.clefOverrides
											.put(e.note, layout.measure.staffType);
								}
							}
							
							Chord currentNote = note.note;
							
							boolean flag;
							int index = layout.measure.notes.indexOf(currentNote);
							flag = false;
							// notes inside a beam group get no own stem extent
							for (BeamGroup group : (List<BeamGroup>) layout.beamGroups) {
								if(index >= group.start && index <= group.end) {
									flag = true;
									break;
								}
							}
							
							// This value goes to dotList and marks the upper extent. Beamed notes
							// store 0 and rests store staffTop. Otherwise the highest pitch's
							// position is used, raised by 6 * lineSpacing2 when flag2 holds (45
							// with lineSpacing2 7.5), and by another 20dp for tuplets.
							float stemLengthContribution;
							if (flag) {
								stemLengthContribution = 0.0f;
							} else {
								if (currentNote.isRest()) {
									stemLengthContribution = this.staffTop;
								} else {
									// indexOf returns the first occurrence. The entry appended
									// just above guarantees a match, and for a note listed once it
									// is that note's own clef.
									Mood clef = (Mood) this.noteStopClefs.get(this.noteStops.indexOf(currentNote));
									boolean flag2;
									if (hasVoicePair(currentNote)) {
										flag2 = (currentNote.layer == 1);
									} else {
										flag2 = currentNote.fitsClef(clef);
									}
									
									stemLengthContribution = fontMetrics.advanceForPosition(currentNote.getMaxPitch(), clef, this.staffTop, this.lineSpacing2, flag2);
									if (flag2) {
										stemLengthContribution -= this.lineSpacing2 * 6.0f;
									}
									if (currentNote.tupletCount != 1) {
										stemLengthContribution -= 20.0f * AppSettings.density;
									}
								}
							}
							this.dotList.add(stemLengthContribution);
							
							// This value goes to noteStopRightPositions and marks the lower
							// extent. Beamed notes store 0 and rests store staffBottom. Otherwise
							// the lowest pitch's position is used, lowered by 6 * lineSpacing2
							// when flag2 is false.
							if (flag) {
								stemLengthContribution = 0.0f;
							} else {
								if (currentNote.isRest()) {
									stemLengthContribution = this.staffBottom;
								} else {
									Mood clef = (Mood) this.noteStopClefs.get(this.noteStops.indexOf(currentNote));
									boolean flag2;
									if (hasVoicePair(currentNote)) {
										flag2 = (currentNote.layer == 1);
									} else {
										flag2 = currentNote.fitsClef(clef);
									}
									
									stemLengthContribution = fontMetrics.advanceForPosition(currentNote.getMinPitch(), clef, this.staffTop, this.lineSpacing2, flag2);
									if (!flag2) {
										stemLengthContribution += this.lineSpacing2 * 6.0f;
									}
								}
							}
							
							this.noteStopRightPositions.add(stemLengthContribution);
						}
					}
					ArrayList lowerStaff = layout.noteEntries2;
					for (NoteEntry note : (ArrayList<NoteEntry>) lowerStaff) {
						if (note.anchor!= null) {
							this.noteStops2.add(note.note);
							this.noteStopRenderPositions2.add(x + note.offsetX);
							this.beamList.add(note.kind);
							this.bottomGlyphs.add(layout.measure.staffType);
							if (note.kind == LAYER1)
							{
								this.highlightedNotes.add(note.note);
							}
							if (note.kind == NOTE_OUTER_SELECTED)
							{
								this.selectedNotes.add(note.note);
							}
						}
						// Chord members of the lower staff are recorded here even when their entry
						// has no anchor. They go into the same chordPrimaryNoteStops list as the
						// upper staff.
						if (note.subEntries != null) {
							for (NoteEntry e : (ArrayList<NoteEntry>) note.subEntries) {
								this.chordNoteStops2.add(e.note);
								this.cache.put(e.note, x + e.offsetX);
								if (e.kind == LAYER1) {
									this.chordPrimaryNoteStops.add(e.note);
								}
								this.clefOverrides.put(e.note, layout.measure.staffType);
							}
						}
					}
				}
				x += layout.width;
			}
			// also register the last line
			this.measureStartPositions.add(x);
			this.staffRight = x;
			// This second pass reads this.musicStaffRenderInfo, which is value at this point. Only
			// measures that are not playable get beam layouts. Bracket lines from both staffs
			// share bracketLines.
			for (int i = 0; i < this.musicStaffRenderInfo.layouts.size(); i++) {
				LayoutOptions layout = (LayoutOptions)this.musicStaffRenderInfo.layouts.get(i);
				if (!layout.measure.playable) {
					ArrayList all = new ArrayList();
					ArrayList upperOnly = layout.noteEntries;
					for (NoteEntry note: (ArrayList<NoteEntry>)upperOnly) {
						if (note.note != null) {
							all.add(note);
						}
					}
					if (all.size() > 0) {
						for (BeamGroup group : (List<BeamGroup>) layout.beamGroups) {
							BeamGroup2 info = this.staffClef == Mood.NEUTRAL
									? layoutBeamGroupForNeutralClef(group, all, true)
									: layoutBeamGroup(group, all, true, false);
							this.beatGroups.add(info);
						}
						for (BeamRule rule : (List<BeamRule>) layout.beamRules) {
							NoteLayout info = this.staffClef == Mood.NEUTRAL
									? layoutBeamSideForNeutralClef(rule, all, true)
									: layoutBeamSide(rule, all, true);
							this.bracketLines.add(info);
						}
					}
					// Despite its name, this list holds only lower-staff entries that carry a
					// note.
					ArrayList upperAndLowerNotes = new ArrayList();
					ArrayList lowerOnly = layout.noteEntries2;
					for (NoteEntry note: (ArrayList<NoteEntry>)lowerOnly) {
						if (note.note != null) {
							upperAndLowerNotes.add(note);
						}
					}
					if (upperAndLowerNotes.size() > 0) {
						for (BeamGroup group : (List<BeamGroup>) layout.beamGroups2) {
							BeamGroup2 info = this.staffClef == Mood.NEUTRAL
									? layoutBeamGroupForNeutralClef(group, upperAndLowerNotes, false)
									: layoutBeamGroup(group, upperAndLowerNotes, false, false);
							this.beatGroups2.add(info);
						}
						for (BeamRule rule: (List<BeamRule>) layout.beamRules2) {
							NoteLayout info = this.staffClef == Mood.NEUTRAL
									? layoutBeamSideForNeutralClef(rule, upperAndLowerNotes, false)
									: layoutBeamSide(rule, upperAndLowerNotes, false);
							this.bracketLines.add(info);
						}
					}
				}
			}
		} else {
			// With no render info, every list stays empty and the staff still gets a minimum width
			// of 250dp.
			staffRight = MIN_STAFF_WIDTH * AppSettings.density;
		}

		// The view must sit in an AbsoluteLayout. The width only ever grows, to staffRight plus
		// 50dp: staffRight 600 at density 2 gives 700.
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
		float newWidth = staffRight + (50.0f * AppSettings.density);
		if (newWidth > layoutParams.width) {
			layoutParams.width = (int)newWidth;
		}
		if (this.activity != null && AppSettings.getSplitScreenMode() == 1) {
			if (staffRight + (50.0f * AppSettings.density) > layoutParams.width) {
				layoutParams.width = (int)(staffRight + this.cursorIndex);
				this.setLayoutParams(layoutParams);
			}
		}
	}

	public void setName(String value) {
		fontName = value;
	}

	public void setNoteStopRenderPositions(List<Float> value) {
		this.noteStopRenderPositions = value;
	}

	public void setNoteStopRenderPositions2(List<Float> value) {
		this.noteStopRenderPositions2 = value;
	}

	public void setNoteStops(List<Chord> value) {
		this.noteStops = value;
	}

	public void setNoteStops2(List<Chord> value) {
		this.noteStops2 = value;
	}

	public void setSectionNamesDrawnAbove(boolean value) {
		allowEdit = value;
	}

	public void setShowTimeSignatureForEmptyFirstStaff(boolean value) {
		this.flagY = value;
	}

	public void setSongEditingActivity(SongEditingActivity value) {
		this.activity = value;
	}

	public void setSongFormat(ScoreRect value) {
		this.songFormat = value;
	}

	public void setStaffClef(Mood value) {
		this.staffClef = value;
	}

	public void setStaffSelected(boolean value) {
		this.showBeats = value;
	}

	public void setStaffSignature(String value) {
		this.label = value;
	}

	public void setTimeSignature(Duration value) {
		this.timeSignature = value;
	}

	public void setTone(KeySignature value) {
		this.tone = value;
	}

	public void setTouchedLedgerLinesBottom(boolean value) {
		this.touchedLedgerBottom = value;
	}

	public void setTouchedLedgerLinesTop(boolean value) {
		this.touchedLedgerTop = value;
	}

	public void setTrack(Staff value) {
		this.track = value;
	}

	public void setWaitingMeasureRenderInfo(LayoutOptions value) {
		this.waitingMeasureRenderInfo = value;
	}

	public void setWaitingMeasureSelected(boolean value) {
		this.showGuides = value;
	}

	public void setWidthIncrementalStep(int value) {
		this.cursorIndex = value;
	}
    
    /**
     * Only chords with two or more members are drawn. x accumulates layout widths the same way the
     * layout pass does, so hidden measures still take space.
     */
    public final void drawChords(Canvas canvas) {
        float x = 0.0f;
        for (int i = 0; i < this.musicStaffRenderInfo.layouts.size(); i++) {
            LayoutOptions layoutOptions = (LayoutOptions) this.musicStaffRenderInfo.layouts.get(i);
            for (NoteEntry note : (ArrayList<NoteEntry>) layoutOptions.noteEntries) {
                if ((note.subEntries != null) && (note.subEntries.size() > 1))
                    drawBeam(canvas, note.subEntries, true, x);
            }
            for (NoteEntry item : (ArrayList<NoteEntry>) layoutOptions.noteEntries2) {
                if ((item.subEntries != null) && (item.subEntries.size() > 1))
                    drawBeam(canvas, item.subEntries, false, x);
            }
            x += layoutOptions.width;
        }
    }
    
    public final int getStepPosition(int step, boolean flag, Mood clef)
    {
    	return (int)fontMetrics.advanceForPosition(step, clef, this.staffTop, this.lineSpacing2, flag);
    }
    
    /**
     * The capo text is drawn only when this staff begins with the track's first bar (identity
     * comparison), and the track has positive semitones or a name. A shown key on the first layout
     * moves the text right and down.
     */
    public final void drawCapo(Canvas canvas) {
    	if ((this.track == null) || (this.measures.isEmpty())) {
    		return ;
    	}
    	if ((this.track.semitones <= 0) && (this.track.name == null)) {
    		return;
    	}
    	if ((this.track.bars.isEmpty()) || (this.measures.get(0) != this.track.bars.get(0))) {
    		return;
    	}
    	String capo = CapoFormatter.format(this.track.semitones, this.track.name, getContext().getString(R.string.staff_capo), this.track.instrument);
    	if (capo == null) {
    		return;
    	}
    	float capoX = 3.0f * AppSettings.density;
    	float capoY = 11.0f * AppSettings.density;
    	LayoutOptions layoutOptions = null;
    	if ((this.musicStaffRenderInfo != null) && (!this.musicStaffRenderInfo.layouts.isEmpty()))
    	{
    		layoutOptions = (LayoutOptions)this.musicStaffRenderInfo.layouts.get(0);
    	}  
    	if ((layoutOptions != null) && (layoutOptions.showKey) && (layoutOptions.measure != null)) {
    		float keyWidth = getKeyWidth(layoutOptions.measure.width);
    		capoX = keyWidth + (14.0f * AppSettings.density);
    		capoY = 17.0f * AppSettings.density;
    	}
    	drawText(canvas, capo, capoX, capoY, this.defaultColor, this.boldFont, fontMetrics.spaceWidthForSize(this.songFormat.height));
    }
    
    public final float measureText(String text) {
    	return measureTextWidth(text, this.songFormat.height);
    }
    
    /**
     * y is measured upward from staffBottom.
     */
    public final void drawSymbolFromBottom(Canvas canvas, char symbol, float x, float y, int color) {
    	drawText(canvas, ListUtils.concat("", symbol), x, this.staffBottom - y, color, this.musicTypeface, this.fontSize);
    }

    public final void drawSymbol(Canvas canvas, char symbol, float x, int color) {
    	this.drawAboveStaff(canvas, ListUtils.concat("", symbol), x, color);
    }
    
    /**
     * Only layer 1 notes use their stored upper extent. The result never exceeds staffTop.
     */
    public final float getNoteStopLeftX(Chord note) {
    	float defaultValue = this.staffTop;
    	if (note.layer == 1) {
    		int index = this.noteStops.indexOf(note);
    		if (index < this.dotList.size()) {
    			defaultValue = (float)((Float) this.dotList.get(index));
    			if (defaultValue < this.staffTop) {
    	    		defaultValue = defaultValue;
    	    	} else {
    	    		defaultValue = this.staffTop;
    	    	}
            }
    	}
    	return defaultValue;
    }

    /**
     * Both lines are measured up from the bottom of the view. At x2 they sit 10dp apart (height -
     * 10 and height). At x1 they sit 4dp apart when fromStaffStart, or meet at height - 5
     * otherwise. The anchor gets the midpoint in parent coordinates.
     */
    public final void drawBracket(Canvas canvas, boolean fromStaffStart, float x1, float x2, Anchor anchor, int color) {
    	AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
    	float y1 = ((fromStaffStart) ? (params.height - (7.0f * AppSettings.density)) : (params.height - (5.0f * AppSettings.density)));
    	float y2 = ((fromStaffStart) ? (params.height - (3.0f * AppSettings.density)) : (params.height - (5.0f * AppSettings.density)));
    	float y3 = params.height - (10.0f * AppSettings.density);
    	float y4 = params.height;
    	if (anchor != null) {
    		anchor.x = (((x1 + x2) / 2.0f) + params.x);
    		anchor.y = (((y2 + y1) / 2.0f) + params.y);
    	}
    	Paint paint = new Paint();
    	paint.setStrokeWidth(1.0f);
    	paint.setColor(color);
    	canvas.drawLine(x1, y1, x2, y3, paint);
    	canvas.drawLine(x1, y2, x2, y4, paint);  
    }

    /**
     * For each note with gradualChangeStop 2, the loop looks back for the nearest CRESCENDO_START.
     * If none is found, the bracket starts at 15dp with a separated start. The end stops 3dp short
     * of the closing note. activity must be set whenever an anchor is found.
     */
    public final void drawCrescendoMarks(Canvas canvas) {
    	for (int i = 0; i < this.noteStops.size(); i++) {
			Chord note = (Chord)this.noteStops.get(i);
			if (note.gradualChangeStop == 2) {
				float startX = -1.0f;
				Anchor anchor = null;
				int previous = i - 1;
				// look back for the note that starts this crescendo
				while (previous >= 0) {
					Chord note2 = (Chord)this.noteStops.get(previous);
					if (note2.gradualChange == GradualChange.CRESCENDO_START) {
						startX = (float)((Float)this.noteStopRenderPositions.get(previous));
						anchor = findTie(1, note2);
						break;
					}
					--previous;
				}
				boolean inStem;
				if (startX != -1.0f) {
					inStem = false;
				} else {
					inStem = true;
				}

				if (startX == -1.0f) {
					startX = (15.0f * AppSettings.density);
				}
				int color = this.defaultColor;
				if ((anchor != null) && (anchor == this.activity.editState.selectedAnchor)) {
					color = this.highlightColor;
				}
				this.drawBracket(canvas, inStem, startX, (float)((Float)this.noteStopRenderPositions.get(i)) - 3.0f * AppSettings.density, anchor, color);
        	}
        }
    	
    	// a crescendo still open at the end of the staff runs past the last note
    	for (int i = this.noteStops.size() - 1; i >= 0; i--) {
			Chord note3 = (Chord)this.noteStops.get(i);
			if (note3.gradualChangeStop == 2) {
				break;
			}
			if (note3.gradualChange == GradualChange.CRESCENDO_START) {
				float startX = (float)((Float)this.noteStopRenderPositions.get(i));
				float endX = (float)((Float)CollectionHelper.fromEnd(1, this.noteStopRenderPositions)) + 20.0f * AppSettings.density;
				Anchor anchor3 = this.findTie(1, note3);
				int color3 = this.defaultColor;
				if ((anchor3 != null) && (anchor3 == this.activity.editState.selectedAnchor)) {
					color3 = this.highlightColor;
				}
				this.drawBracket(canvas, false, startX, endX, anchor3, color3);
				break;
			}
		}
	}
	
	/**
	 * Notes are matched by identity, and the upper staff is searched first. -1 means the note is
	 * on neither staff, so callers must check for it.
	 */
	public final float getNoteStopX(Chord note) {
    	for (int i=0; i<this.noteStops.size(); i++) {
    		if (this.noteStops.get(i) == note) {
    			return (float)this.noteStopRenderPositions.get(i);
    		}
    	}
    	for (int j=0; j<this.noteStops2.size(); j++) {
    		if (this.noteStops2.get(j) == note) {
    			return (float)this.noteStopRenderPositions2.get(j);
    		}
    	}
    	return -1.0f;
    }

    /**
     * This is the same wedge mirrored, with the 10dp wide end at x1 and the narrow end at x2.
     */
    public final void drawTieBracket(Canvas canvas, boolean fromStaffStart, float x1, float x2, Anchor anchor, int color) {
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
    	float y1 = params.height;
    	float y2 = (y1 - (10.0f * AppSettings.density));
    	float y3 = (fromStaffStart) ? (y1 - (7.0f * AppSettings.density)) : (y1 - (5.0f * AppSettings.density));
    	float y4 = (fromStaffStart) ? (y1 - (3.0f * AppSettings.density)) : (y1 - (5.0f * AppSettings.density));
    	if (anchor != null) {
    		anchor.x = (((x1 + x2) / 2.0f) + params.x);
    		anchor.y = (((y1 + y2) / 2.0f) + params.y);
    	}
    	Paint paint = new Paint();
    	paint.setStrokeWidth(1.0f);
    	paint.setColor(color);
    	canvas.drawLine(x1, y2, x2, y3, paint);
    	canvas.drawLine(x1, y1, x2, y4, paint);
    }

    /**
     * 50 is returned unchanged rather than mapped. Other steps count down from 9 at staffTop, one
     * lineSpacing2 apart. With staffTop 70 and lineSpacing2 7.5, step 1 gives 130, which is
     * staffBottom.
     */
    public final int getLineYForStep(int val) {
    	if (val == 50) {
    		return 50;
    	}
    	return (int)((this.staffTop + lineSpacing2 * (9.0f - (float)val)));
    }

	public UIMusicStaff(Context context) {
		super(context);
	}
}
