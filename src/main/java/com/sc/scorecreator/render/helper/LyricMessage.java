/*
 * A list of bytes kept together with a separate int length.
 */
package com.sc.scorecreator.render.helper;

import java.util.List;

class LyricMessage {

	List<Byte> data;
	
	int len;
	
}
