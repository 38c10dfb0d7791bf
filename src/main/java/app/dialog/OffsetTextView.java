/*
 * A TextView that draws normally while baselineOffset is 0. Otherwise it paints its text itself
 * with a new Paint that copies only the typeface and size.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

public final class OffsetTextView extends TextView {
    // when non-zero, the text is drawn by hand this far below the layout height
    public float baselineOffset;

    @Override
    public void onDraw(Canvas canvas) {
        if(baselineOffset==0f){
            super.onDraw(canvas);
        }else{
            Paint smallTextPaint = new Paint();
            smallTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            smallTextPaint.setAntiAlias(true);
            smallTextPaint.setTypeface(this.getTypeface());
            smallTextPaint.setTextSize(this.getTextSize());
            String text= this.getText().toString();
            Rect bounds = new Rect();
            smallTextPaint.getTextBounds(text, 0, text.length(), bounds);
            float w = bounds.width();
            // For example, a layout width of 120 and a text width of 60 give x = 20. The baseline
            // sits at the layout height plus baselineOffset.
            canvas.drawText(text, ((this.getLayoutParams().width  - w) / 3f), this.getLayoutParams().height+baselineOffset, smallTextPaint);
        }
    }

    public OffsetTextView(Context context) {
        super(context);
    }
}
