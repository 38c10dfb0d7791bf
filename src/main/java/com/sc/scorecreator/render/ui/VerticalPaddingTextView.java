package com.sc.scorecreator.render.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * This UI class supports vertical adjustments for the text. When paddingTop is non-zero the text is drawn manually,
 * shifted vertically by paddingTop; otherwise the default drawing is used.
 */
public class VerticalPaddingTextView extends TextView
{
	public float paddingTop = 0;

	public VerticalPaddingTextView(Context context)
	{
		super(context);
	}

	public VerticalPaddingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Only an exact 0 uses the default drawing. Any other value, even a tiny one, takes the
		// manual path.
		if (paddingTop == 0)
		{
			super.onDraw(canvas);
		}
		else
		{
			// Only typeface and size are copied from the view. Colour and other settings stay at
			// Paint defaults.
			Paint paint = new Paint();
			Rect bounds = new Rect();
			paint.setTypeface(this.getTypeface());
			paint.setTextSize(this.getTextSize());
			String text = this.getText().toString();
			paint.getTextBounds(text, 0, text.length(), bounds);
			float width = bounds.width();
			// The layout params must carry explicit pixel sizes. For example, width 90 with text
			// 30 gives x 30, and height 40 with padding 5 gives baseline 45.
			canvas.drawText(text, (this.getLayoutParams().width - width) / 2.f, this.getLayoutParams().height + this.paddingTop, paint);
		}
	}
}
