/*
 * Lyric payload made of a length field and the lyric bytes as a list.
 */
package com.sc.scorecreator.export;

import java.util.List;

class LyricMessage {
	int len;
	List<Byte> data;
}
