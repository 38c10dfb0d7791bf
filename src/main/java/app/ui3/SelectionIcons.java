/*
 * Builds a tinted copy of a drawable resource for the selected state. Pixels whose red clearly
 * exceeds their roughly equal green and blue are recoloured toward the sc_selected_note colour,
 * keeping their grey base and alpha. The first successful call decodes and tints the bitmap, then
 * caches it. Every call returns a new BitmapDrawable over that shared bitmap.
 */
package app.ui3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

public abstract class SelectionIcons {
	public static final int BLACK = Color.rgb(0, 0, 0);

	public static final int BLUE = Color.rgb(0, 92, 200);
	public static final int TRANSLUCENT_GRAY = Color.argb(64, 128, 128, 128);
	
	/**
	 * This is filled once; a failed decode leaves it null, so the next call tries again.
	 */
	public static Bitmap cachedBitmap = null;

	public static Drawable getSelectedDrawable(SongEditingActivity activity) {
		if (cachedBitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The bitmap is decoded as mutable so that setPixels can write the tinted pixels back
			// into it.
			opts.inMutable = true;
			Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), 2131231252, opts);
			if (bitmap == null) {
				// If decoding fails, the untinted drawable is returned.
				return activity.getDrawable(2131231252);
			}

			int selectedColor = activity.getColor(R.color.sc_selected_note);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			// tint the reddish pixels with the selection color
			for (int i = 0; i < pixels.length; ++i) {
				int pixel = pixels[i];
				int alpha = Color.alpha(pixel);
				if (alpha != 0) {
					int red = Color.red(pixel);
					int green = Color.green(pixel);
					int blue = Color.blue(pixel);
					float neutral = (float) (green + blue) / 2.0F;
					// A pixel counts as reddish when green and blue are within 6 of each other and
					// red is more than 24 above their mean. For example, (200, 80, 84) has mean 82
					// and an excess of 118, so chroma is about 0.463, and a selection colour of
					// (0, 100, 200) turns it into (82, 128, 175).
					if (Math.abs(green - blue) <= 6
							&& (float) red - neutral > 24.0F) {
						float chroma = ((float) red - neutral) / 255.0F;
						// Each channel is capped at 255 because the grey base plus a tint can
						// exceed the channel range.
						pixels[i] = Color.argb(alpha, Math.round(Math.min(255.0F,
										neutral + chroma * (float) Color.red(selectedColor))),
										Math.round(Math.min(255.0F, neutral + chroma
														* (float) Color.green(selectedColor))),
										Math.round(Math.min(255.0F, neutral + chroma * (float) Color.blue(selectedColor))));
					}
				}
			}
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			cachedBitmap = bitmap;
		}
		return new BitmapDrawable(activity.getResources(), cachedBitmap);
	}
}
