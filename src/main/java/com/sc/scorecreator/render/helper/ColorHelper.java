/*
 * Colors every item title in a popup menu by wrapping it in a SpannableString with a
 * ForegroundColorSpan over its full length. Titles are black by default, and red for the item that
 * matches the localized delete string. Reads that string through ApplicationData.appContext, which
 * must be set first.
 */
package com.sc.scorecreator.render.helper;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.sc.scorecreator.R;

public class ColorHelper {

	public static int MENU_TEXT_COLOR = Color.rgb(0, 0, 0);
	
	public static void setColorForMenu(PopupMenu menu){
				
		for (int i = 0; i < menu.getMenu().size(); i++){
			
			MenuItem item = menu.getMenu().getItem(i);
			
			SpannableString spannable = new SpannableString(item.getTitle());
			
			int color = MENU_TEXT_COLOR;
			
			// Compared case-insensitively with the resource text for the current locale, so the
			// match follows the app's display language.
			if (ApplicationData.appContext.getString(R.string.menu_delete).equalsIgnoreCase(item.getTitle().toString())){
				
				color = Color.RED;
				
			}
			
			spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);

			item.setTitle(spannable);
			
		}
		
	}
	
}
