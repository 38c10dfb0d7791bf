/*
 * Maps each of the twenty drum kinds, numbered by the index constants, to what is needed to draw
 * and play it: a staff position, a display step and octave, a name, a notehead kind, a MIDI key,
 * and character codes for heads, stems, flags, dots, tuplets and articulations. The character
 * tables are parallel arrays read at the drum index, with one set for the control board render
 * info and another for score drawing. The value 50 marks a rest, and the head, dot and tuplet
 * methods handle it before any table lookup by using per-layer rest codes instead. The NoteStop
 * helpers turn the staff positions of a stop's notes into its highest and lowest notes and a stem
 * direction, which callers then pass to the stem, flag and articulation lookups. Every field and
 * method is static, so the class keeps no per-instance state.
 */
package com.sc.scorecreator.model.music;

import com.sc.scorecreator.render.ui.UIKeyboardNoteRenderInfo;

import java.io.Serializable;

public class Drumset implements Serializable {
	/**
	 * Drum indices 0 to 19. The per-drum tables below are read at these positions, so a new drum
	 * needs an entry in the same slot of each of them.
	 */
	static public final int BASS_DRUM_INDEX = 0,
					   LOW_FLOOR_TOM_INDEX = 1,
					   HIGH_FLOOR_TOM_INDEX = 2,
					   LOW_TOM_INDEX = 3,
					   SNARE_DRUM_INDEX = 4,
					   LOW_MID_TOM_INDEX = 5,
					   HIGH_MID_TOM_INDEX = 6,
					   HIGH_TOM_INDEX = 7,
					   RIDE_CYMBAL_INDEX = 8,
					   CRASH_CYMBAL_INDEX = 9,
					   CLOSE_HI_HAT_INDEX = 10,
					   OPEN_HI_HAT_INDEX = 11,
					   PEDAL_HI_HAT_INDEX = 12,
					   CHINA_CYMBAL_INDEX = 13,
					   SPLASH_CYMBAL_INDEX = 14,
					   BASS_DRUM_2_INDEX = 15,
					   SNARE_DRUM_2_INDEX = 16,
					   CRASH_CYMBAL_2_INDEX = 17,
					   COWBELL_INDEX = 18,
					   TAMBOURINE_INDEX = 19;
	/**
	 * Names in index order; for example, entry 4 is the snare. The array is public and not final,
	 * so other code can replace it or its entries.
	 */
	static public String DRUM_NOTE_NAMES[] = {"Bass Drum", "Low Floor Tom", "High Floor Tom", "Low Tom", "Snare Drum", "Low Mid Tom", "High Mid Tom", "High Tom", "Ride Cymbal", "Crash Cymbal", "Close Hi Hat", "Open Hi Hat", "Pedal Hi Hat", "China cymbal", "Splash cymbal", "Bass Drum 2", "Snare Drum 2", "Crash cymbal 2", "Cowbell", "Tambourine"};

	/**
	 * Vertical staff position per drum, where 0 is the lowest: the pedal hi hat is at 0, the bass
	 * drum at 1, the snare at 6 and the china cymbal at 13. Some drums share a position, such as
	 * the high tom and the ride at 9 and both hi hats at 10.
	 */
	static final int STAFF_INDICES[] = {1, 3, 4, 5, 6, 7, 8, 9, 9, 11, 10, 10, 0, 13, 12, 2, 7, 12, 8, 7};

	/**
	 * Step letter per drum, which follows STAFF_INDICES counted diatonically from D at position 0.
	 * For example, position 6 (snare) is C and position 13 (china) is C again one octave higher.
	 */
	static String DRUM_DISPLAY_STEPS[] = {"E", "G", "A", "B", "C", "D", "E", "F", "F", "A", "G", "G", "D", "C", "B", "F", "D", "B", "E", "D"};
	/**
	 * Octave per drum, paired with the step above, so the snare reads C5 and the bass drum E4.
	 * Moving a drum's staff position means updating both of these arrays to match.
	 */
	static String DRUM_DISPLAY_OCTAVES[] = {"4", "4", "4", "4", "5", "5", "5", "5", "5", "5", "5", "5", "4", "6", "5", "4", "5", "5", "5", "5"};

	/**
	 * Control board note characters, with one table per timing, read by
	 * getRenderInfoForNoteIndexOnControlBoard at the drum index.
	 */
	static final char ASCII_WHOTE_NOTES_CONTROL_BOARD[] = {
			187, 189, 190, 191, 192, 193, 194, 195, 768, 776, 784, 792, 800, 808, 849, 188, 193, 849, 923, 932
	};

	static final char ASCII_HALF_NOTES_CONTROL_BOARD[] = {
			219, 221, 222, 223, 224, 225, 226, 227, 769, 777, 785, 793, 801, 809, 850, 220, 225, 850, 924, 933
	};

	static final char ASCII_QUARTER_NOTES_CONTROL_BOARD[] = {
			251, 253, 254, 255, 256, 257, 258, 259, 770, 778, 786, 794, 802, 810, 851, 252, 257, 851, 925, 934
	};

	static final char ASCII_EIGHTH_NOTES_CONTROL_BOARD[] = {
			283, 285, 286, 287, 288, 289, 290, 291, 771, 779, 787, 795, 803, 811, 852, 284, 289, 852, 926, 935
	};

	static final char ASCII_16TH_NOTES_CONTROL_BOARD[] = {
			315, 317, 318, 319, 320, 321, 322, 323, 772, 780, 788, 796, 804, 812, 853, 316, 321, 853, 927, 936
	};

	static final char ASCII_32ND_NOTES_CONTROL_BOARD[] = {
			347, 349, 350, 351, 352, 353, 354, 355, 773, 781, 789, 797, 805, 813, 854, 348, 353, 854, 928, 937
	};

	static final char ASCII_64TH_NOTES_CONTROL_BOARD[] = {
			379, 381, 382, 383, 384, 385, 386, 387, 774, 782, 790, 798, 806, 814, 855, 380, 385, 855, 929, 938
	};

	/**
	 * Control board dot character per drum; a double dot repeats it instead of using a second
	 * table.
	 */
	static final char ASCII_DOT_CONTROL_BOARD[] = {
			'g', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'o', 'q', 'p', 'p', 'g', 's', 'r', 'h', 'm', 'r', 'n', 'm'
	};

	/**
	 * Control board tuplet characters, with one table per tuplet type, chosen by the tupletType
	 * switch in the render info method.
	 */
	static final char ASCII_TRIPLET_CONTROL_BOARD[] = {
			1019, 1021, 1022, 1023, 1024, 1025, 1026, 1027, 1027, 1029, 1028, 1028, 1019, 1031, 1030, 1020, 1025, 1030, 1026, 1025
	};

	static final char ASCII_DUPLET_CONTROL_BOARD[] = {
			1052, 1054, 1055, 1056, 1057, 1058, 1059, 1060, 1060, 1062, 1061, 1061, 1052, 1064, 1063, 1053, 1058, 1063, 1059, 1058
	};

	static final char ASCII_QUADRUPLET_CONTROL_BOARD[] = {
			1085, 1087, 1088, 1089, 1090, 1091, 1092, 1093, 1093, 1095, 1094, 1094, 1085, 1097, 1096, 1086, 1091, 1096, 1092, 1091
	};

	static final char ASCII_QUINTUPLET_CONTROL_BOARD[] = {
			1118, 1120, 1121, 1122, 1123, 1124, 1125, 1126, 1126, 1128, 1127, 1127, 1118, 1130, 1129, 1119, 1124, 1129, 1125, 1124
	};

	static final char ASCII_SEXTUPLET_CONTROL_BOARD[] = {
			1151, 1153, 1154, 1155, 1156, 1157, 1158, 1159, 1159, 1161, 1160, 1160, 1151, 1163, 1162, 1152, 1157, 1162, 1158, 1157
	};

	/**
	 * Control board slur character per drum, read only when hasSlur is set.
	 */
	static final char ASCII_SLUR_CONTROL_BOARD[] = {
			731, 732, 733, 734, 735, 736, 737, 738, 738, 740, 739, 739, 731, 742, 741, 732, 736, 741, 737, 736
	};

	/**
	 * Score notehead tables: whole notes read this one, half notes the next one, and every shorter
	 * timing shares the quarter table.
	 */
	static final char HEAD_ASCII_WHOLE_NOTES[] = {
			'g', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 980, 982, 984, 986, 1006, 1008, 1010, 'h', 'm', 1010, 1012, 1014
	};

	static final char HEAD_ASCII_HALF_NOTES[] = {
			187, 189, 190, 191, 192, 193, 194, 195, 980, 982, 984, 986, 1006, 1008, 1010, 188, 193, 1010, 1012, 1014
	};

	static final char HEAD_ASCII_QUARTER_NOTES[] = {
			219, 221, 222, 223, 224, 225, 226, 227, 981, 983, 985, 987, 1007, 1009, 1011, 220, 225, 1011, 1013, 1015
	};

	/**
	 * Rest codes for a voice without layers. getHeadAsciiForNoteIndex adds 0 for a 64th up to 6
	 * for a whole rest, so the seven rest durations use codes from this base to base plus 6.
	 */
	static char FIRST_REST_NOTE_NO_LAYER_ASCII = '6', DOT_REST_NO_LAYER_ASCII = 161, DOUBLE_DOT_REST_NO_LAYER_ASCII = 1741;

	/**
	 * First-layer rest base, plus the fixed dot and tuplet codes for a rest in that layer; the
	 * head offsets work as they do for the no-layer base.
	 */
	static char FIRST_REST_NOTE_LAYER1_ASCII = 989, DOT_REST_LAYER1_ASCII = 611, DOUBLE_DOT_REST_LAYER1_ASCII = 1745,
			REST_NOTE_TRIPLET_LAYER1_ASCII = 709, REST_NOTE_DUPLET_LAYER1_ASCII = 1591, REST_NOTE_QUADRUPLET_LAYER1_ASCII = 1630, REST_NOTE_QUINTUPLET_LAYER1_ASCII = 1669,
			REST_NOTE_SEXTUPLET_LAYER1_ASCII = 1708;

	/**
	 * The same set of rest codes for the second layer.
	 */
	static char FIRST_REST_NOTE_LAYER2_ASCII = 997, DOT_REST_LAYER2_ASCII = 602, DOUBLE_DOT_REST_LAYER2_ASCII = 1736,
			REST_NOTE_TRIPLET_LAYER2_ASCII = 688, REST_NOTE_DUPLET_LAYER2_ASCII = 1570, REST_NOTE_QUADRUPLET_LAYER2_ASCII = 1609, REST_NOTE_QUINTUPLET_LAYER2_ASCII = 1648,
			REST_NOTE_SEXTUPLET_LAYER2_ASCII = 1687;

	/**
	 * Stem characters per drum, picked by the direction that isNoteStopStemUp computes.
	 */
	static final char STEM_UP_ASCIIS[] = {
			635, 637, 638, 639, 640, 641, 642, 643, 643, 645, 644, 644, 634, 647, 646, 636, 641, 646, 642, 641
	};

	static final char STEM_DOWN_ASCIIS[] = {
			667, 669, 670, 671, 672, 673, 674, 675, 676, 678, 677, 677, 666, 680, 679, 668, 673, 679, 674, 673
	};

	/**
	 * Flag tables per duration and direction; only eighth notes and shorter read them.
	 */
	static final char FLAG_ASCII_EIGHT_NOTES_STEM_UP[] = {
			251, 253, 254, 255, 256, 257, 258, 259, 259, 261, 260, 260, 250, 263, 262, 252, 257, 262, 258, 257
	};

	static final char FLAG_ASCII_16TH_NOTES_STEM_UP[] = {
			315, 317, 318, 319, 320, 321, 322, 323, 323, 325, 324, 324, 314, 327, 326, 316, 321, 326, 322, 321
	};

	static final char FLAG_ASCII_32ND_NOTES_STEM_UP[] = {
			379, 381, 382, 383, 384, 385, 386, 387, 387, 389, 388, 388, 378, 391, 390, 380, 385, 390, 386, 385
	};

	static final char FLAG_ASCII_64TH_NOTES_STEM_UP[] = {
			443, 445, 446, 447, 448, 449, 450, 451, 451, 453, 452, 452, 442, 455, 454, 444, 449, 454, 450, 449
	};

	static final char FLAG_ASCII_EIGHT_NOTES_STEM_DOWN[] = {
			283, 285, 286, 287, 288, 289, 290, 291, 291, 293, 292, 292, 282, 295, 294, 284, 289, 294, 290, 289
	};

	static final char FLAG_ASCII_16TH_NOTES_STEM_DOWN[] = {
			347, 349, 350, 351, 352, 353, 354, 355, 355, 357, 356, 356, 346, 359, 358, 348, 353, 358, 354, 353
	};

	static final char FLAG_ASCII_32ND_NOTES_STEM_DOWN[] = {
			411, 413, 414, 415, 416, 417, 418, 419, 419, 421, 420, 420, 410, 423, 422, 412, 417, 422, 418, 417
	};

	static final char FLAG_ASCII_64TH_NOTES_STEM_DOWN[] = {
			475, 477, 478, 479, 480, 481, 482, 483, 483, 485, 484, 484, 474, 487, 486, 476, 481, 486, 482, 481
	};

	/**
	 * Single-dot character per drum, used for notes but not for rests.
	 */
	static final char DOT_ASCIIS[] = {
			603, 605, 606, 607, 608, 609, 610, 611, 611, 613, 612, 612, 602, 615, 614, 604, 609, 614, 610, 609
	};

	static final char DOUBLE_DOT_ASCIIS[] = {
			1737, 1739, 1740, 1741, 1742, 1743, 1744, 1745, 1745, 1747, 1746, 1746, 1736, 1749, 1748, 1738, 1743, 1748, 1744, 1743
	};

	/**
	 * First-layer tuplet characters vary by drum, unlike the second-layer tables further down.
	 */
	static final char TRIPLET_ASCIIS_LAYER1[] = {
			702, 704, 705, 706, 707, 708, 709, 710, 710, 712, 711, 711, 701, 714, 713, 703, 708, 713, 709, 708
	};

	static final char DUPLET_ASCIIS_LAYER1[] = {
			1584, 1586, 1587, 1588, 1589, 1590, 1591, 1592, 1592, 1594, 1593, 1593, 1583, 1596, 1595, 1585, 1590, 1595, 1591, 1590
	};

	static final char QUADRUPLET_ASCIIS_LAYER1[] = {
			1623, 1625, 1626, 1627, 1628, 1629, 1630, 1631, 1631, 1633, 1632, 1632, 1622, 1635, 1634, 1624, 1629, 1634, 1630, 1629
	};

	static final char QUINTUPLET_ASCIIS_LAYER1[] = {
			1662, 1664, 1665, 1666, 1667, 1668, 1669, 1670, 1670, 1672, 1671, 1671, 1661, 1674, 1673, 1663, 1668, 1673, 1669, 1668
	};

	static final char SEXTUPLET_ASCIIS_LAYER1[] = {
			1701, 1703, 1704, 1705, 1706, 1707, 1708, 1709, 1709, 1711, 1710, 1710, 1700, 1713, 1712, 1702, 1707, 1712, 1708, 1707
	};

	/**
	 * Each second-layer tuplet table repeats one code across its entries, so a layer-2 tuplet mark
	 * does not change with the drum.
	 */
	static final char TRIPLET_ASCIIS_LAYER2[] = {
			688, 688, 688, 688, 688, 688, 688, 688, 688, 688, 688, 688, 688, 688, 688, 688, 688, 688, 688, 688
	};

	static final char DUPLET_ASCIIS_LAYER2[] = {
			1570, 1570, 1570, 1570, 1570, 1570, 1570, 1570, 1570, 1570, 1570, 1570, 1570, 1570, 1570, 1570, 1570, 1570, 1570, 1570
	};

	static final char QUADRUPLET_ASCIIS_LAYER2[] = {
			1609, 1609, 1609, 1609, 1609, 1609, 1609, 1609, 1609, 1609, 1609, 1609, 1609, 1609, 1609, 1609, 1609, 1609, 1609, 1609
	};

	static final char QUINTUPLET_ASCIIS_LAYER2[] = {
			1648, 1648, 1648, 1648, 1648, 1648, 1648, 1648, 1648, 1648, 1648, 1648, 1648, 1648, 1648, 1648, 1648, 1648, 1648, 1648
	};

	static final char SEXTUPLET_ASCIIS_LAYER2[] = {
			1687, 1687, 1687, 1687, 1687, 1687, 1687, 1687, 1687, 1687, 1687, 1687, 1687, 1687, 1687, 1687, 1687, 1687, 1687, 1687
	};

	/**
	 * Articulation tables, read at the drum of the note with the highest staff position in the
	 * stop.
	 */
	static final char STACCATO_ASCII[] = {
			1051, 1070, 1071, 1072, 1073, 1074, 1075, 1076, 1076, 1078, 1077, 1077, 1050, 1080, 1079, 1052, 1074, 1079, 1075, 1074
	};

	static final char STACCATISSIMO_ASCII[] = {
			1142, 1109, 1110, 1111, 1112, 1113, 1114, 1115, 1115, 1117, 1116, 1116, 1141, 1119, 1118, 1143, 1113, 1118, 1114, 1113
	};

	static final char ACCENTO_ASCII[] = {
			1181, 1200, 1201, 1202, 1203, 1204, 1205, 1206, 1206, 1208, 1207, 1207, 1180, 1210, 1209, 1182, 1204, 1209, 1205, 1204
	};

	static final char MARCATO_ASCII[] = {
			1272, 1239, 1240, 1241, 1242, 1243, 1244, 1245, 1245, 1247, 1246, 1246, 1271, 1249, 1248, 1273, 1243, 1248, 1244, 1243
	};

	static final char TENUTO_ASCII[] = {
			1311, 1330, 1331, 1332, 1333, 1334, 1335, 1336, 1336, 1338, 1337, 1337, 1310, 1340, 1339, 1312, 1334, 1339, 1335, 1334
	};

	static final char FERMATA_ASCII[] = {
			1390, 1352, 1353, 1354, 1355, 1356, 1357, 1358, 1358, 1360, 1359, 1359, 1389, 1362, 1361, 1391, 1356, 1361, 1357, 1356
	};

	/**
	 * Fermata codes for rests: layer 1 uses this one, and any other layer value uses the next.
	 */
	static char FERMATA_REST_LAYER1 = 1355;
	static char FERMATA_REST_LAYER2 = 1391;

	/**
	 * Returns the staff position for a drum index. The rest index and any index past the table end
	 * both fall back to position 0, which is the same position as the pedal hi hat.
	 */
	public static int getStaffIndexForNoteIndex(int noteIndex) {
		// note index 50 marks a rest
		if (noteIndex == 50) {
			return 0;
		}
		if (noteIndex >= STAFF_INDICES.length) {
			return 0;
		}
		return STAFF_INDICES[noteIndex];
	}

	/**
	 * Returns the drum index, not the staff position, of the highest note in the stop. The strict
	 * comparison keeps the first note found when two share a position: high tom (7) then ride (8),
	 * both at position 9, returns 7. An empty stop returns -1.
	 */
	public static int getNoteIndexHasHighestStaffIndex(NoteStop noteStop) {
		int index = -1;
		int highestStaffIndex = -1;
		for (int i = 0; i < noteStop.getNotes().size(); i ++) {
			SingleNote note = noteStop.getNotes().get(i);
			int staffIndex = getStaffIndexForNoteIndex(note.getIndex());
			if (highestStaffIndex < staffIndex) {
				highestStaffIndex = staffIndex;
				index = note.getIndex();
			}
		}
		return index;

	}
	/**
	 * Highest staff position among the stop's notes, or -1 for an empty stop; a rest note counts
	 * as position 0.
	 */
	public static int getHighestStaffIndex(NoteStop noteStop) {
		int highestStaffIndex = -1;
		for (int i = 0; i < noteStop.getNotes().size(); i ++) {
			SingleNote note = noteStop.getNotes().get(i);
			int staffIndex = getStaffIndexForNoteIndex(note.getIndex());
			if (highestStaffIndex < staffIndex) {
				highestStaffIndex = staffIndex;
			}
		}
		return highestStaffIndex;
	}
	/**
	 * Mirror of the highest-note search. It starts from 1000, so an empty stop returns 1000 rather
	 * than -1, and on a tie the first note found is kept.
	 */
	public static int getNoteIndexHasLowestStaffIndex(NoteStop noteStop) {
		int index = 1000;
		int lowestStaffIndex = 1000;
		for (int i = 0; i < noteStop.getNotes().size(); i ++) {
			SingleNote note = noteStop.getNotes().get(i);
			int staffIndex = getStaffIndexForNoteIndex(note.getIndex());
			if (lowestStaffIndex > staffIndex) {
				lowestStaffIndex = staffIndex;
				index = note.getIndex();
			}
		}
		return index;

	}
	public static int getLowestStaffIndex(NoteStop noteStop) {
		// -1 means "not set yet", because positions from getStaffIndexForNoteIndex are never
		// negative; it is also the result for an empty stop.
		int lowestStaffIndex = -1;
		for (int i = 0; i < noteStop.getNotes().size(); i ++) {
			SingleNote note = noteStop.getNotes().get(i);
			int staffIndex = getStaffIndexForNoteIndex(note.getIndex());
			if (lowestStaffIndex == -1 || lowestStaffIndex > staffIndex) {
				lowestStaffIndex = staffIndex;
			}
		}
		return lowestStaffIndex;
	}

	/**
	 * The stem goes up when the highest note is no farther above position 5 than the lowest note
	 * is below it, which is the same as highest + lowest <= 10. Bass drum (1) with closed hi hat
	 * (10) gives 5 <= 4, which is false, so the stem goes down. Bass drum alone gives -4 <= 4, so
	 * it goes up. An empty stop gives -6 <= 6, so it goes up.
	 */
	public static boolean isNoteStopStemUp(NoteStop noteStop) {
		int highestStaffIndex = -1;
		int lowestStaffIndex = -1;
		boolean stemUp = false;
		for (int i = 0; i < noteStop.getNotes().size(); i ++) {
			SingleNote note = noteStop.getNotes().get(i);
			int staffIndex = getStaffIndexForNoteIndex(note.getIndex());
			if (lowestStaffIndex == -1 || lowestStaffIndex > staffIndex) {
				lowestStaffIndex = staffIndex;
			}
			if (highestStaffIndex == -1 || highestStaffIndex < staffIndex) {
				highestStaffIndex = staffIndex;
			}
		}
		// From here highestStaffIndex holds the distance above position 5, and diff holds how far
		// the lowest note sits below it.
		highestStaffIndex -= 5;
		int diff = 5 - lowestStaffIndex;
		stemUp = highestStaffIndex <= diff;
		return stemUp;
	}

	/**
	 * Returns the head code for a drum or a rest. Rests depend only on timing and layer; notes
	 * depend on the drum and on whether the timing is whole, half or shorter.
	 */
	public static char getHeadAsciiForNoteIndex(int noteIndex, Timing timing, boolean hasLayer, boolean isFirstLayer) {
		char ascii = 0;

		// Rest path: the code is the chosen base plus an offset running from 6 for a whole rest
		// down to 0 for a 64th. For example, a second-layer quarter rest is
		// FIRST_REST_NOTE_LAYER2_ASCII + 4. isFirstLayer only matters when hasLayer is true.
		if (noteIndex == 50) {
			switch (timing) {
				case WHOLE:
					if (hasLayer) {
						ascii = isFirstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : FIRST_REST_NOTE_LAYER2_ASCII;
						ascii += 6;

					}
					else {
						ascii = (char)(FIRST_REST_NOTE_NO_LAYER_ASCII + 6);
					}
					break;
				case HALF:
					if (hasLayer) {
						ascii = isFirstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : FIRST_REST_NOTE_LAYER2_ASCII;
						ascii += 5;

					}
					else {
						ascii = (char)(FIRST_REST_NOTE_NO_LAYER_ASCII + 5);
					}
					break;
				case QUARTER:
					if (hasLayer) {
						ascii = isFirstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : FIRST_REST_NOTE_LAYER2_ASCII;
						ascii += 4;

					}
					else {
						ascii = (char)(FIRST_REST_NOTE_NO_LAYER_ASCII + 4);
					}
					break;
				case EIGHTH:
					if (hasLayer) {
						ascii = isFirstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : FIRST_REST_NOTE_LAYER2_ASCII;
						ascii += 3;

					}
					else {
						ascii = (char)(FIRST_REST_NOTE_NO_LAYER_ASCII + 3);
					}
					break;
				case SIXTEENTH:
					if (hasLayer) {
						ascii = isFirstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : FIRST_REST_NOTE_LAYER2_ASCII;
						ascii += 2;

					}
					else {
						ascii = (char)(FIRST_REST_NOTE_NO_LAYER_ASCII + 2);
					}
					break;
				case T32TH:
					if (hasLayer) {
						ascii = isFirstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : FIRST_REST_NOTE_LAYER2_ASCII;
						ascii ++;

					}
					else {
						ascii = (char)(FIRST_REST_NOTE_NO_LAYER_ASCII + 1);
					}
					break;
				case S64TH:
					if (hasLayer) {
						ascii = isFirstLayer ? FIRST_REST_NOTE_LAYER1_ASCII : FIRST_REST_NOTE_LAYER2_ASCII;

					}
					else {
						ascii = FIRST_REST_NOTE_NO_LAYER_ASCII;
					}
					break;

				default:
					break;
			}
			// other timings fall through to the note lookup below
			if (ascii != 0) {
				return ascii;
			}
		}

		// Any index past the head tables returns '(' instead of throwing. This includes a rest
		// whose timing had no rest code and so left ascii at 0.
		if (noteIndex >= HEAD_ASCII_WHOLE_NOTES.length) {
			return '(';
		}
		switch (timing) {
			case WHOLE:
				ascii = HEAD_ASCII_WHOLE_NOTES[noteIndex];
				break;
			case HALF:
				ascii = HEAD_ASCII_HALF_NOTES[noteIndex];
				break;
			// Quarter and shorter notes share the quarter heads; shorter durations get their look
			// from separate flags.
			default:
				ascii = HEAD_ASCII_QUARTER_NOTES[noteIndex];
				break;
		}
		return ascii;
	}

	/**
	 * Stem code for a drum in the given direction. Out-of-range indices, including the rest index
	 * 50, return '('.
	 */
	public static char getStemAsciiForNoteIndex(int noteIndex, boolean stemUp) {
		char ascii = 0;
		if (noteIndex >= STEM_UP_ASCIIS.length) {
			return '(';
		}
		if (stemUp) {
			ascii = STEM_UP_ASCIIS[noteIndex];
		}
		else {
			ascii = STEM_DOWN_ASCIIS[noteIndex];
		}

		return ascii;
	}

	/**
	 * A rest gets a fixed per-layer dot code, because its position does not depend on a drum. A
	 * rest with DOT_NONE fails both checks and reaches the final return 0 without reading a table.
	 * For notes, 0 also means no dot.
	 */
	public static char getDotAsciiForNoteIndex(int noteIndex, DotType dotType, boolean hasLayer, boolean isFirstLayer) {
		if (noteIndex == 50) {
			if (dotType == DotType.DOT_SINGLE) {
				return hasLayer ? (isFirstLayer ? DOT_REST_LAYER1_ASCII : DOT_REST_LAYER2_ASCII) : DOT_REST_NO_LAYER_ASCII;
			}
			else  if (dotType == DotType.DOT_DOUBLE) {
				return hasLayer ? (isFirstLayer ? DOUBLE_DOT_REST_LAYER1_ASCII : DOUBLE_DOT_REST_LAYER2_ASCII) : DOUBLE_DOT_REST_NO_LAYER_ASCII;
			}
		}
		// Non-rest indices are used here directly, with no range check like the one in the head
		// and stem methods.
		if (dotType == DotType.DOT_SINGLE) {
			return DOT_ASCIIS[noteIndex];
		}
		if (dotType == DotType.DOT_DOUBLE) {
			return DOUBLE_DOT_ASCIIS[noteIndex];
		}
		return 0;
	}

	/**
	 * There is no no-layer case here: when isFirstLayer is false, the second-layer codes are used.
	 * A rest returns its per-layer code, or 0 for a tuplet type that is not listed.
	 */
	public static char getTupletAsciiForNoteIndex(int noteIndex, TupletType tupletType, boolean isFirstLayer) {
		char ascii = 0;

		if (noteIndex == 50) {
			switch (tupletType) {
				case TRIPLET:
					if (isFirstLayer) {
						ascii = REST_NOTE_TRIPLET_LAYER1_ASCII;
					}
					else {
						ascii = REST_NOTE_TRIPLET_LAYER2_ASCII;
					}
					break;
				case DUPLET:
					if (isFirstLayer) {
						ascii = REST_NOTE_DUPLET_LAYER1_ASCII;
					}
					else {
						ascii = REST_NOTE_DUPLET_LAYER2_ASCII;
					}
					break;
				case QUADRUPLET:
					if (isFirstLayer) {
						ascii = REST_NOTE_QUADRUPLET_LAYER1_ASCII;
					}
					else {
						ascii = REST_NOTE_QUADRUPLET_LAYER2_ASCII;
					}
					break;
				case QUINTUPLET:
					if (isFirstLayer) {
						ascii = REST_NOTE_QUINTUPLET_LAYER1_ASCII;
					}
					else {
						ascii = REST_NOTE_QUINTUPLET_LAYER2_ASCII;
					}
					break;
				case SEXTUPLET:
					if (isFirstLayer) {
						ascii = REST_NOTE_SEXTUPLET_LAYER1_ASCII;
					}
					else {
						ascii = REST_NOTE_SEXTUPLET_LAYER2_ASCII;
					}
					break;


				default:
					break;
			}
			return ascii;
		}

		// For notes, the index goes straight into the tables, so it must be a drum index from 0 to
		// 19.
		switch (tupletType) {
			case TRIPLET:
				if (isFirstLayer) {
					ascii = TRIPLET_ASCIIS_LAYER1[noteIndex];
				}
				else {
					ascii = TRIPLET_ASCIIS_LAYER2[noteIndex];
				}
				break;
			case DUPLET:
				if (isFirstLayer) {
					ascii = DUPLET_ASCIIS_LAYER1[noteIndex];
				}
				else {
					ascii = DUPLET_ASCIIS_LAYER2[noteIndex];
				}
				break;
			case QUADRUPLET:
				if (isFirstLayer) {
					ascii = QUADRUPLET_ASCIIS_LAYER1[noteIndex];
				}
				else {
					ascii = QUADRUPLET_ASCIIS_LAYER2[noteIndex];
				}
				break;
			case QUINTUPLET:
				if (isFirstLayer) {
					ascii = QUINTUPLET_ASCIIS_LAYER1[noteIndex];
				}
				else {
					ascii = QUINTUPLET_ASCIIS_LAYER2[noteIndex];
				}
				break;
			case SEXTUPLET:
				if (isFirstLayer) {
					ascii = SEXTUPLET_ASCIIS_LAYER1[noteIndex];
				}
				else {
					ascii = SEXTUPLET_ASCIIS_LAYER2[noteIndex];
				}
				break;


			default:
				break;
		}
		return ascii;
	}

	/**
	 * Returns 0 for whole, half and quarter notes, which take no flag, and for any other timing
	 * not listed. The index is used directly, so callers pass a drum index rather than the rest
	 * marker.
	 */
	public static char getFlagAsciiForNoteIndex(int noteIndex, Timing timing, boolean stemUp) {
		char ascii = 0;
		switch (timing) {
			case S64TH:
				if (stemUp) {
					ascii = FLAG_ASCII_64TH_NOTES_STEM_UP[noteIndex];
				}
				else {
					ascii = FLAG_ASCII_64TH_NOTES_STEM_DOWN[noteIndex];
				}
				break;
			case T32TH:
				if (stemUp) {
					ascii = FLAG_ASCII_32ND_NOTES_STEM_UP[noteIndex];
				}
				else {
					ascii = FLAG_ASCII_32ND_NOTES_STEM_DOWN[noteIndex];
				}
				break;
			case SIXTEENTH:
				if (stemUp) {
					ascii = FLAG_ASCII_16TH_NOTES_STEM_UP[noteIndex];
				}
				else {
					ascii = FLAG_ASCII_16TH_NOTES_STEM_DOWN[noteIndex];
				}
				break;
			case EIGHTH:
				if (stemUp) {
					ascii = FLAG_ASCII_EIGHT_NOTES_STEM_UP[noteIndex];
				}
				else {
					ascii = FLAG_ASCII_EIGHT_NOTES_STEM_DOWN[noteIndex];
				}
				break;
			default:
				break;
		}


		return ascii;
	}

	/**
	 * For a rest, only a fermata gets a code, chosen by the stop's layer; any other articulation
	 * on a rest returns 0, as does an articulation without a case.
	 */
	public static char getArticulationsAsciiForNoteStop(NoteStop noteStop, Articulation articulation) {
		char ascii = 0;


		if (noteStop.isRestStop()) {
			if (articulation == Articulation.FERMATA) {
				// A layer of 1 gets the first code, and every other layer value gets the
				// second-layer code.
				ascii = noteStop.getLayer() == 1 ? FERMATA_REST_LAYER1 : FERMATA_REST_LAYER2;
			}
			return ascii;
		}

		// The mark follows the top note: snare (position 6) plus crash (position 11) reads entry
		// 9, which is the crash.
		int noteIndex = getNoteIndexHasHighestStaffIndex(noteStop);
		switch (articulation) {
			case ACCENTO:
				ascii = ACCENTO_ASCII[noteIndex];
				break;
			case FERMATA:
				ascii = FERMATA_ASCII[noteIndex];
				break;
			case MARCATO:
				ascii = MARCATO_ASCII[noteIndex];
				break;
			case STACCATISSIMO:
				ascii = STACCATISSIMO_ASCII[noteIndex];
				break;
			case STACCATO:
				ascii = STACCATO_ASCII[noteIndex];
				break;
			case TENUTO:
				ascii = TENUTO_ASCII[noteIndex];
				break;
			default:
				break;
		}
		return ascii;
	}

	/**
	 * Builds a control board render record from independent lookups: the note char by timing, the
	 * slur char only when hasSlur is set, the tuplet char by type, and a dot string. A field whose
	 * case is not listed keeps whatever value the new object starts with. For example, a
	 * double-dotted eighth snare reads the eighth table at 4 and sets dotStr to two copies of the
	 * dot char at 4.
	 */
	public static UIKeyboardNoteRenderInfo getRenderInfoForNoteIndexOnControlBoard(int noteIndex, Timing timing, DotType dotType, TupletType tupletType, boolean hasSlur) {
		UIKeyboardNoteRenderInfo renderInfo = new UIKeyboardNoteRenderInfo();


		switch (timing) {
			case WHOLE:
				renderInfo.noteChar = ASCII_WHOTE_NOTES_CONTROL_BOARD[noteIndex];
				break;
			case HALF:
				renderInfo.noteChar = ASCII_HALF_NOTES_CONTROL_BOARD[noteIndex];
				break;
			case QUARTER:
				renderInfo.noteChar = ASCII_QUARTER_NOTES_CONTROL_BOARD[noteIndex];
				break;
			case EIGHTH:
				renderInfo.noteChar = ASCII_EIGHTH_NOTES_CONTROL_BOARD[noteIndex];
				break;
			case SIXTEENTH:
				renderInfo.noteChar = ASCII_16TH_NOTES_CONTROL_BOARD[noteIndex];
				break;
			case T32TH:
				renderInfo.noteChar = ASCII_32ND_NOTES_CONTROL_BOARD[noteIndex];
				break;
			case S64TH:
				renderInfo.noteChar = ASCII_64TH_NOTES_CONTROL_BOARD[noteIndex];
				break;

			default:
				break;
		}
		if (hasSlur) {
			renderInfo.slurChar = ASCII_SLUR_CONTROL_BOARD[noteIndex];
		}
		switch (tupletType) {
			case TRIPLET:
				renderInfo.tupletChar = ASCII_TRIPLET_CONTROL_BOARD[noteIndex];
				break;
			case DUPLET:
				renderInfo.tupletChar = ASCII_DUPLET_CONTROL_BOARD[noteIndex];
				break;
			case QUADRUPLET:
				renderInfo.tupletChar = ASCII_QUADRUPLET_CONTROL_BOARD[noteIndex];
				break;
			case QUINTUPLET:
				renderInfo.tupletChar = ASCII_QUINTUPLET_CONTROL_BOARD[noteIndex];
				break;
			case SEXTUPLET:
				renderInfo.tupletChar = ASCII_SEXTUPLET_CONTROL_BOARD[noteIndex];
				break;
			default:
				break;
		}
		if (dotType != DotType.DOT_NONE) {
			char dotChar = ASCII_DOT_CONTROL_BOARD[noteIndex];
			// Building a String lets a double dot be two copies of the same char.
			String dotStr = "" + dotChar;
			if (dotType == DotType.DOT_DOUBLE) {
				dotStr += dotChar;
			}
			renderInfo.dotStr = dotStr;
		}
		return renderInfo;
	}

	/**
	 * Direct lookup with no range check, so only indices 0 to 19 are valid; the rest index 50 has
	 * no name.
	 */
	public static String getDrumsetNoteName(int noteIndex) {
		return DRUM_NOTE_NAMES[noteIndex];
	}
	/**
	 * Step letter for export or display; paired with the octave from the next method, for example
	 * E and 4 for the bass drum.
	 */
	public static String getDrumsetNoteDisplayStep(int noteIndex) {
		return DRUM_DISPLAY_STEPS[noteIndex];
	}
	public static String getDrumsetNoteDisplayOctave(int noteIndex) {
		return DRUM_DISPLAY_OCTAVES[noteIndex];
	}
	/**
	 * Returns null for drums that keep the default head (bass drums, snares, toms). Listed cymbals
	 * and the closed and pedal hi hats get "circle-x" for whole and half notes and "x" otherwise.
	 * The open hi hat gets "diamond", and the cowbell and tambourine get "triangle".
	 */
	public static String getDumsetNoteHeadIfNeeded(int noteIndex, Timing timing) {
		String head = null;
		if (noteIndex == RIDE_CYMBAL_INDEX
				|| noteIndex == CRASH_CYMBAL_INDEX
				|| noteIndex == CLOSE_HI_HAT_INDEX
				|| noteIndex == PEDAL_HI_HAT_INDEX
				|| noteIndex == CRASH_CYMBAL_2_INDEX
				|| noteIndex == CHINA_CYMBAL_INDEX
				|| noteIndex == SPLASH_CYMBAL_INDEX) {
			if (timing == Timing.WHOLE
					|| timing == Timing.HALF) {
				head = "circle-x";
			}
			else {
				head = "x";
			}
		}
		else if (noteIndex == OPEN_HI_HAT_INDEX) {
			head = "diamond";
		}
		else if (noteIndex == COWBELL_INDEX || noteIndex == TAMBOURINE_INDEX) {
			head = "triangle";
		}
		return head;
	}

	/**
	 * Maps a MIDI percussion key to a drum index. Several keys share one drum: 37 and 38 go to the
	 * snare, 39 and 40 to snare 2, 51 and 59 to the ride, and 53 and 54 to the tambourine. Any
	 * unlisted key becomes the low tom.
	 */
	public static int getDrumsetNoteIndexFromMidiIndex(int midiIndex) {
		int noteIndex;
		switch (midiIndex) {
			case 35:
				noteIndex = BASS_DRUM_INDEX;
				break;
			case 36:
				noteIndex = BASS_DRUM_2_INDEX;
				break;
			case 37:
			case 38:
				noteIndex = SNARE_DRUM_INDEX;
				break;
			case 39:
			case 40:
				noteIndex = SNARE_DRUM_2_INDEX;
				break;
			case 41: //floor tom 2
				noteIndex = LOW_FLOOR_TOM_INDEX;
				break;
			case 42: //closed hi-hat
				noteIndex = CLOSE_HI_HAT_INDEX;
				break;
			case 43: //floor tom 1
				noteIndex = HIGH_FLOOR_TOM_INDEX;
				break;
			case 44: //pedal hi-hat
				noteIndex = PEDAL_HI_HAT_INDEX;
				break;
			case 45: //low tom 1
				noteIndex = LOW_TOM_INDEX;
				break;
			case 46: //open hi-hat
				noteIndex = OPEN_HI_HAT_INDEX;
				break;
			case 47: //low-mid tom 1
				noteIndex = LOW_MID_TOM_INDEX;
				break;
			case 48: //hi-mid tom
				noteIndex = HIGH_MID_TOM_INDEX;
				break;
			case 49: //crash cymbal 1
				noteIndex = CRASH_CYMBAL_INDEX;
				break;
			case 50: //high tom
				noteIndex = HIGH_TOM_INDEX;
				break;
			case 51:
			case 59:
				noteIndex = RIDE_CYMBAL_INDEX;
				break;
			case 52:
				noteIndex = CHINA_CYMBAL_INDEX;
				break;
			case 53:
			case 54:
				noteIndex = TAMBOURINE_INDEX;
				break;
			case 55:
				noteIndex = SPLASH_CYMBAL_INDEX;
				break;
			case 56: //cowbell
				noteIndex = COWBELL_INDEX;
				break;
			case 57: //crash cymbal 2
				noteIndex = CRASH_CYMBAL_2_INDEX;
				break;


			default:
				noteIndex = LOW_TOM_INDEX;
				break;
		}
		return noteIndex;
	}
	/**
	 * Reverse of the mapping above, picking one key per drum: 38 for the snare, 40 for snare 2, 51
	 * for the ride and 54 for the tambourine. Keys 37, 39, 53 and 59 therefore come back as a
	 * different key after a round trip. An index without a case, such as the rest index 50, gives
	 * 0.
	 */
	public static int getMidiIndexForNoteIndex(int noteIndex) {
		int midiIndex;
		switch (noteIndex) {
			case BASS_DRUM_INDEX:
				midiIndex = 35;
				break;
			case BASS_DRUM_2_INDEX:
				midiIndex = 36;
				break;
			case SNARE_DRUM_INDEX:
				midiIndex = 38;
				break;
			case SNARE_DRUM_2_INDEX:
				midiIndex = 40;
				break;
			case LOW_FLOOR_TOM_INDEX:
				midiIndex = 41;
				break;
			case CLOSE_HI_HAT_INDEX:
				midiIndex = 42;
				break;
			case HIGH_FLOOR_TOM_INDEX:
				midiIndex = 43;
				break;
			case PEDAL_HI_HAT_INDEX:
				midiIndex = 44;
				break;
			case LOW_TOM_INDEX:
				midiIndex = 45;
				break;
			case OPEN_HI_HAT_INDEX:
				midiIndex = 46;
				break;
			case LOW_MID_TOM_INDEX:
				midiIndex = 47;
				break;
			case HIGH_MID_TOM_INDEX:
				midiIndex = 48;
				break;
			case CRASH_CYMBAL_INDEX:
				midiIndex = 49;
				break;
			case CRASH_CYMBAL_2_INDEX:
				midiIndex = 57;
				break;
			case HIGH_TOM_INDEX:
				midiIndex = 50;
				break;
			case RIDE_CYMBAL_INDEX:
				midiIndex = 51;
				break;
			case SPLASH_CYMBAL_INDEX:
				midiIndex = 55;
				break;
			case COWBELL_INDEX:
				midiIndex = 56;
				break;
			case TAMBOURINE_INDEX:
				midiIndex = 54;
				break;
			case CHINA_CYMBAL_INDEX:
				midiIndex = 52;
				break;


			default:
				midiIndex = 0;
				break;
		}
		return midiIndex;
	}

	/**
	 * Turns a staff position into a y coordinate, with one full staffSpace per position. Position
	 * 9 lands exactly on staffY, the snare's position 6 at staffY + 3 * staffSpace, and positions
	 * above 9 give values below staffY.
	 */
	public static float getNoteHeadY(int staffIndex, float staffY, float staffSpace) {
		return staffY + (9 - staffIndex) * staffSpace;
	}
}
