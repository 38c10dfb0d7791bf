/*
 * Measures the rendered pixel width of text with a new Paint per call, greedily wraps text into
 * lines that fit a given width, and strips or escapes characters for safe embedding in markup.
 */
package com.sc.scorecreator.render.helper;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class TextUtils {

	public static int getTextWidth(String text, float textHeightPx)
	{
		return TextUtils.getTextWidth(text, Typeface.DEFAULT, textHeightPx);
	}

	public static int getTextWidth(String text, Typeface font, float textHeightPx)
	{
		Paint paint = new Paint();
		Rect bounds = new Rect();
	    paint.setTypeface(font);
	    paint.setTextSize(textHeightPx);
	    // getTextBounds gives the tight box around the drawn glyphs, so surrounding spaces may add
	    // little or no width.
	    paint.getTextBounds(text, 0, text.length(), bounds);
	    return bounds.width();
	}
	
	public static String removeControlCharacters(String src)
	{
		if (src == null)
			return src;
				
		// \p{C} matches control, format, private-use, surrogate and unassigned characters; each
		// becomes one space, so a tab or newline turns into a space.
		return src.replaceAll("[\\p{C}]", " ");
	}
	
	/**
	 * split string by width of rendered string
	 * @param text
	 * @param width
	 * @param font
	 * @return
	 */
	public static List<String> splitStringByWidth(
			String text, 
			float width,
			Typeface font,
			float textHeightPx)
	{
		float textWidth = TextUtils.getTextWidth(text, font, textHeightPx);
		// Short single-line text is returned whole, skipping the word loop.
		if (textWidth <= width && !text.contains("\n"))
		{
			List<String> res = new ArrayList<String>();
			res.add(text);
			return res;			
		}		
		
		List<String> result = new ArrayList<String>();
		
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++)
		{		
			String line = lines[i];
			String[] words = line.split(" ");
			String curr = "";
			int index = 0;
			while (index < words.length)
			{
				String tmp = "";
				if (curr.length() == 0)
				{
					tmp = words[index];
				} else 
				{
					tmp = curr + " " + words[index];
				}		
				
				textWidth = TextUtils.getTextWidth(tmp, font, textHeightPx);
				// Words are added greedily: if "aa bb" fits but "aa bb cc" does not, "aa bb" is
				// emitted and "cc" starts the next line.
				if (textWidth <= width)
				{
					curr = tmp;
				} else
				{
					if (curr.length() > 0)
					{
						result.add(curr);
						curr = words[index];
					} else
					{
						// A single word wider than the limit is emitted on its own line unbroken,
						// so lines may exceed the width.
						result.add(words[index]);
						curr = "";
					}					
				}
				index++;
			}
			// An empty source line still adds an empty entry so blank lines survive; split drops
			// trailing empty lines, though.
			if (curr.length() > 0 || line.length() == 0)
			{
				result.add(curr);
			}
		}
		
		return result;
	}
	
	public static String escapeString(String src)
	{
		if (src == null)
			return src;
		
		// The ampersand is escaped first so the entities added later are not escaped again.
		String res = src.replaceAll("&", "&amp;");
		res = res.replaceAll("\"", "&quot;");
		res = res.replaceAll("'", "&#x27;");
		res = res.replaceAll(">", "&gt;");
		res = res.replaceAll("<", "&lt;");
		res = res.replaceAll("\0", "");
		res = removeControlCharacters(res);
		return res;		
	}
	
}
