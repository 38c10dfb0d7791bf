package app.score;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

import app.notes.Note;
import layout.PianoRollPreviewView;

/**
 * The transcribed notes as a small piano roll: bars over the width, pitches from lowestPitch to
 * highestPitch over the height, and the playhead. With split notes the second staff is drawn in a
 * second colour.
 */
public final class PianoRollPreview extends View {
    public final PianoRollPreviewView host;
    public ArrayList<Note> notes = new ArrayList<>();
    public int measureTicks = 1920;
    public boolean split;
    public int totalTicks = 1920;
    public int lowestPitch = 48;
    public int highestPitch = 72;
    public double playheadTick = -1.0;
    public int minimumWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public PianoRollPreview(PianoRollPreviewView host, Context context) {
        super(context);
        this.host = host;
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(Math.max(minimumWidth, MeasureSpec.getSize(widthMeasureSpec)),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    private float xAt(double tick) {
        float margin = 6f * density;
        return margin + (float) (tick * (getWidth() - margin * 2f) / Math.max(1, totalTicks));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        paint.setStrokeWidth(density);
        paint.setColor(Color.argb(40, 0, 0, 0));
        for (int tick = 0; tick <= totalTicks; tick += Math.max(1, measureTicks)) {
            float x = xAt(tick);
            canvas.drawLine(x, 0, x, height, paint);
        }
        int span = Math.max(1, highestPitch - lowestPitch + 1);
        float rowHeight = (height - 4f * density) / span;
        for (Note note : notes) {
            paint.setColor(split && note.hand == 2 ? Color.rgb(224, 122, 31) : Color.rgb(31, 95, 168));
            float top = 2f * density + (highestPitch - note.pitch) * rowHeight;
            canvas.drawRect(xAt(note.tick), top, Math.max(xAt(note.tick) + 2f * density, xAt(note.tick + note.duration)),
                    top + Math.max(2f * density, rowHeight), paint);
        }
        if (playheadTick >= 0) {
            paint.setColor(Color.rgb(217, 51, 51));
            paint.setStrokeWidth(2f * density);
            float x = xAt(playheadTick);
            canvas.drawLine(x, 0, x, height, paint);
        }
    }
}
