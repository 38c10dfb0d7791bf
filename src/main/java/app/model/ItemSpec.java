/*
 * Describes one item by kind, index and value. populate applies it to a list of tracks: kind 3
 * renames the track at index, while every other kind removes the section items named by value from
 * that track's clips. An index past the end of the list does nothing. buildGlyphs turns a stored
 * text pattern, fitted to the given time signature, into beat events, one pattern character per
 * 120-unit step.
 */
package app.model;

import music.Localization;
import com.sc.scorecreator.SongEditingActivity;

import java.util.ArrayList;
import java.util.Arrays;

import ha.ClipTimeMapper;
import app.edit.undo.ListPopulator;
import app.edit.undo.ListConsumer;

public final class ItemSpec implements ListPopulator, ListConsumer {

	public final int kind;
	public final int index;
	public final String value;

	public ItemSpec(int index, String value, int kind) {
		this.kind = kind;
		this.index = index;
		this.value = value;
	}

	/**
	 * Sets the same fields as the other constructor; only the argument order differs.
	 */
	public ItemSpec(String value, int index, int kind) {
		this.kind = kind;
		this.value = value;
		this.index = index;
	}

	@Override
	public void populate(ArrayList list) {
		switch (kind) {
			case 3:
				float[] beatLengths = SongEditingActivity.beatLengths;
				if (index < list.size()) {
					Track2 chordTrack = (Track2) list.get(index);
					chordTrack.name = value;
				}
				break;
			case 4:
				if (index < list.size()) {
					// Kind 4 casts to Track and uses the shared cache pool. Other kinds cast to
					// Track2 and use a fresh ClipTimeMapper.
					Localization.removeSectionItems(value, ((Track) list.get(index)).clips, Localization.cachePool);
				}
				break;
			default:
				if (index < list.size()) {
					Localization.removeSectionItems(value, ((Track2) list.get(index)).clips, new ClipTimeMapper(null, 4));
				}
				break;
		}
	}

	public ArrayList buildGlyphs(int numerator, int denominator) {
		switch (kind) {
			case 0: {
				// Bars in the drum pattern are separated by '|', and each is fitted by
				// normalizePattern. If any bar fails, the whole result is null, and an empty
				// result is null too.
				String drumPattern = StyleCatalog.getDrumPattern(RhythmArranger.durationClass(numerator, denominator), index, value);
				if (drumPattern != null) {
					ArrayList list = new ArrayList();
					for (String barPattern : drumPattern.split("\\|")) {
						String pattern = RhythmArranger.normalizePattern(numerator, denominator, barPattern);
						if (pattern == null) {
							return null;
						}
						ArrayList barEvents = new ArrayList();
						for (int pos = 0; pos < pattern.length(); pos++) {
							char step = pattern.charAt(pos);
							// '.' and '-' are empty steps. A letter missing from the table below
							// is skipped as well, but it still occupies a step.
							if (step != '.' && step != '-') {
								// upper-case letters other than 'T' use the lower-case code with bit 0x1000 set
								boolean upper = step >= 'A' && step <= 'Z' && step != 'T';
								// ASCII upper case sits 32 below lower case, so 'S' becomes 's',
								// code 4. It then gets 4 | 0x1000 = 4100.
								if (upper) {
									step = (char) (step + 32);
								}
								int code;
								switch (step) {
									case 'T':
										code = 7;
										break;
									case 'z':
										code = 29;
										break;
									case 'a':
										code = 19;
										break;
									case 'b':
										code = 18;
										break;
									case 'c':
										code = 9;
										break;
									case 'd':
										code = 24;
										break;
									case 'e':
										code = 102;
										break;
									case 'g':
										code = 8196;
										break;
									case 'h':
										code = 10;
										break;
									case 'i':
										code = 27;
										break;
									case 'k':
										code = 0;
										break;
									case 'l':
										code = 1;
										break;
									case 'm':
										code = 100;
										break;
									case 'o':
										code = 11;
										break;
									case 'p':
										code = 12;
										break;
									case 'q':
										code = 30;
										break;
									case 'r':
										code = 8;
										break;
									case 's':
										code = 4;
										break;
									case 't':
										code = 3;
										break;
									case 'u':
										code = 26;
										break;
									case 'v':
										code = 28;
										break;
									case 'w':
										code = 25;
										break;
									default:
										continue;
								}
								if (upper) {
									code |= 0x1000;
								}
								// Steps are 120 units apart, so position 3 starts at 360.
								barEvents.add(RhythmArranger.makeBeatEvent(pos * 120, 63, Arrays.asList(new Integer[]{Integer.valueOf(code)})));
							}
						}
						list.addAll(barEvents);
					}
					if (list.size() > 0) {
						return list;
					}
				}
				return null;
			}
			case 1: {
				int durationClass = RhythmArranger.durationClass(numerator, denominator);
				StyleDef style = StyleCatalog.findStyle(value);
				String[] pc;
				if (style != null) {
					if (durationClass == 0) {
						pc = style.drumLow;
					} else if (durationClass == 1) {
						pc = style.drumMid;
					} else if (durationClass == 2) {
						pc = style.drumHigh;
					} else {
						pc = null;
					}
				} else {
					pc = null;
				}
				// The duration class picks one of the style's three drum arrays, and index is
				// clamped to 0..2, so 5 reads the third entry. An unknown style or any other class
				// passes null on to normalizePattern.
				String pattern = RhythmArranger.normalizePattern(numerator, denominator, pc != null ? pc[Math.max(0, Math.min(2, index))] : null);
				ArrayList events = null;
				if (pattern != null) {
					events = new ArrayList();
					for (int pos = 0; pos < pattern.length(); pos++) {
						char step = pattern.charAt(pos);
						if (step != '.' && step != '-') {
							// each following '-' extends the event by one step
							int length = 1;
							while (true) {
								int next = pos + length;
								if (next >= pattern.length() || pattern.charAt(next) != '-') {
									break;
								}
								length++;
							}
							// 'X' differs from 'x' only in the last argument. Digits 1 to 5 pass
							// step minus '1', so '3' passes 2.
							if (step == 'x' || step == 'X') {
								events.add(RhythmArranger.newBeatEvent(pos * 120, length * 120, 0, 0, step == 'X' ? 72 : 62));
							} else if (step >= '1' && step <= '5') {
								events.add(RhythmArranger.newBeatEvent(pos * 120, length * 120, 1, step - '1', 58));
							}
						}
					}
				}
				// Unlike kind 0, an empty list is returned as is; the result is null only when the
				// pattern is null.
				return events;
			}
			default: {
				String stylePattern = RhythmArranger.normalizePattern(numerator, denominator, StyleCatalog.getStylePattern(RhythmArranger.durationClass(numerator, denominator), index, value));
				ArrayList events = null;
				if (stylePattern != null) {
					events = new ArrayList();
					for (int pos = 0; pos < stylePattern.length(); pos++) {
						char step = stylePattern.charAt(pos);
						if (step != '.' && step != '-') {
							int length = 1;
							while (true) {
								int next = pos + length;
								if (next >= stylePattern.length() || stylePattern.charAt(next) != '-') {
									break;
								}
								length++;
							}
							// 'R' keeps the defaults 82 and 2, and 'r' changes only the note to
							// 72. Each other listed letter sets note 66 with its own variant.
							int note = 82;
							int variant = 2;
							switch (step) {
								case 'R':
									break;
								case 'a':
									variant = 6;
									note = 66;
									break;
								case 'f':
									variant = 3;
									note = 66;
									break;
								case 'o':
									variant = 5;
									note = 66;
									break;
								case 'v':
									variant = 8;
									note = 66;
									break;
								case 'r':
									note = 72;
									break;
								case 's':
									variant = 7;
									note = 66;
									break;
								case 't':
									variant = 4;
									note = 66;
									break;
								default:
									continue;
							}
							events.add(RhythmArranger.newBeatEvent(pos * 120, length * 120, variant, 0, note));
						}
					}
				}
				return events;
			}
		}
	}
}
