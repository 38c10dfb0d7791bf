package app.ui3;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;
import app.anchor.Anchor;
import app.input.AppUtils;
import app.model.Chord;
import app.model.ChordNote;
import app.model.ChordSymbol;
import app.model.DynamicsLevel;
import app.model.Measure;
import app.model.Score;
import app.model.Staff;
import app.util.ListUtils;
import com.sc.scorecreator.SongEditingActivity;
import com.sc.scorecreator.render.ui.UIMusicStaff;
import editor.ops.ValueUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

// Positions and refreshes the text labels drawn over the staves (symbols, dynamics,
// lyrics and note texts) and scrolls the editor to the current item.
public final class ScoreLayout {
    public SongEditingActivity activity;
    public Score score;


    public HashMap measureViews;

    public HashMap dynamicViews;                    // Chord -> TextView with its comment text

    public HashMap editTextsByKey;                  // Chord -> [EditText, ...]

    public HashMap dynamicMarks;                    // "measureHash-index" -> TextView

    public HashMap dynamicByStaffMap;               // Chord -> TextView with its extras symbol
    public HashMap noteAltTextViews;                // ChordNote -> TextView with its label
    public HashMap accidentalViews;                 // Chord -> TextView with its dynamics
    public HashMap noteLabelViews;                  // ChordNote -> TextView with its text

    public HashMap lineMap;

    public ArrayList staffViews;   // [UIMusicStaff, ...]

    public ActionHandler cursor;

    public ArrayList items;
    public String lastSelectedLabel;

    public boolean active;
    public boolean dragging;

    public boolean clickedBeforeFirstNote;
    public int pendingIndex;

    public boolean busy;

    public Anchor helper;

    public float fontScale;
    public float marginWidth;
    public float baseTextSize;

    public ValueUpdate cursorHelper;

    public HashMap measureCache;


    public Typeface condensedTypeface;

    public Typeface serifTypeface;

    public Typeface dynamicFont;

    public Typeface lightTypeface;

    public Typeface italicTypeface;

    public Typeface chordFont;


    public Typeface noteStopTypeface;


    public ArrayList deferredNotes;

    public int currentIndex;

    public final void scrollToStop(Chord stop) {
        SongEditingActivity activity = this.activity;
        this.currentIndex = indexOfStaffWithNote(stop);
        // Split-screen mode 0 scrolls by staff index, while other modes scroll horizontally to the
        // stop's x. currentIndex is updated even when no staff holds the stop and nothing scrolls.
        if (AppSettings.getSplitScreenMode() == 0) {
            activity.scrollToStaff(this.currentIndex, 1);
        } else {
            UIMusicStaff staff = findStaffContaining(stop);
            if (staff != null) {
                activity.scrollToNote((int)staff.getNoteStopX(stop), currentIndex);
            }
        }
    }


    public final void scrollToCurrent(boolean rPass) {
        // deferredNotes is the lock shared with setSelectedStops, so the scroll reads a selection
        // that is not being replaced.
        synchronized (deferredNotes) {
            int num1 = getScrollX();
            if (rPass) {
                // rPass scrolls by staff, with the number of alt tracks as the second argument.
                // Otherwise x stays 0 when no playable note or containing staff is found.
                activity.scrollToStaff(num1, score.altTracks.size());
            } else {
                int x = 0;
                Chord anchorNote;
                if ((deferredNotes != null) && ((anchorNote = findPlayableNote()) != null)) {
                    UIMusicStaff staff1 = findStaffContaining(anchorNote);
                    if (staff1 != null) {
                        x = (int)staff1.getNoteStopX(anchorNote);
                    }
                }
                activity.scrollToNote(x, num1);
            }
        }
    }


    public final void setSelectedStops(java.util.List list) {
        synchronized (this.deferredNotes) {
            deferredNotes.clear();
            if (list != null) {
                deferredNotes.addAll(list);
            }
        }
        // A null or empty list clears the selection. Message 1 is sent after the lock is released,
        // whether or not the contents changed.
        cursor.obtainMessage(1).sendToTarget();
    }


    public final void setEditText(Chord stop, int staffIndex, final String newText) {
        List existing = (List)this.editTextsByKey.get(stop);  // returns EditText objects
        if((existing != null) && (existing.size() > staffIndex) ) {
            EditText etText = (EditText)existing.get(staffIndex);
            // setText can call TextWatcher listeners synchronously, so code run from them sees
            // dragging as true. Keep setText between the two assignments. When there is no view
            // for this staff index, nothing is set and no scroll happens.
            this.dragging = true;
            etText.setText(newText, TextView.BufferType.EDITABLE);
            this.dragging = false;
            scrollToStop(stop);
        }
    }

    // position the extras label of a stop

    public final void placeStopLabel(Chord stop, int anchorX, int anchorY) {
        HashMap labels = this.dynamicByStaffMap;
        TextView textView;
        if (labels.containsKey(stop)) {
            textView = (TextView)labels.get(stop);
        } else {
            textView = new TextView(AppSettings.context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.baseTextSize);
            textView.setTextColor(Color.BLACK);
            textView.setTypeface(this.dynamicFont);
            textView.setGravity(17);
            labels.put(stop, textView);
            // A new label starts at 0,0 with height 0. The code below overwrites x, y and height
            // on these same params, which is what the cast to AbsoluteLayout.LayoutParams relies
            // on.
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0);
            activity.measureAddLayer.addView(textView, params);
        }

        if (textView != null) {
            String labelText = stop.extras.toString();
            textView.setText(labelText);

            // center the label on anchorX
            float scaledText = this.baseTextSize * AppSettings.density;
            // Worked: baseTextSize 12 and density 2 give a 24px measure. A 40px wide text at
            // anchorX 100 starts at 80, and the 3dp shift below moves it to 86.
            float centerX = anchorX - AppUtils.measureTextWidth(labelText, Typeface.DEFAULT, scaledText) / 2;

            int placeX = (int)(AppSettings.density * 3.0F + centerX);

            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)textView.getLayoutParams();
            layoutParams.x = placeX;

            Paint.FontMetricsInt metrics = textView.getPaint().getFontMetricsInt();
            // The height is at least 16dp and grows to the font's top-to-bottom span when that is
            // taller.
            int textHeight = (int)(16.0F * AppSettings.density);
            if (metrics.bottom - metrics.top > textHeight) {
                textHeight = metrics.bottom - metrics.top;
            }
            // With density 2 and a 40px font span, y is anchorY + 32 - 40 = anchorY - 8.
            layoutParams.height = textHeight;
            layoutParams.y = anchorY + (int)(16.0F*AppSettings.density) - textHeight;  // bottom 16dp below anchorY

        }

    }

    // position the extras labels of the stops and the ornament labels of the measures

    public final void layoutStaffLabels(int staffIndex) {
        HashMap labels = this.dynamicByStaffMap;
        HashMap dynamicViewsMap = this.dynamicMarks;
        SongEditingActivity layer = this.activity;
        UIMusicStaff staff = (UIMusicStaff)this.staffViews.get(staffIndex);
        Score model = this.score;
        Staff songLane = (Staff)ListUtils.elementAt(model.altTracks, staffIndex);

        List stops = staff.getNoteStops();
        List xPositions = staff.getNoteStopRenderPositions();
        int originX;
        // Staves with an index below altTracks.size() take the activity's scroll offset as their x
        // origin, and the others take the note area width. Every layout method here repeats this
        // rule.
        if (staffIndex < model.altTracks.size()) {
            originX = layer.getScrollOffset();
        } else {
            originX = layer.getNoteAreaWidth();
        }
        // The loop runs over the render positions and reads stops with the same i, so stops must
        // be at least as long as xPositions.
        for (int i = 0; i < xPositions.size(); i++) {
            Chord stop = (Chord)stops.get(i);

            ChordSymbol extras = stop.extras;
            ArrayList noteList = stop.notes;

            if (extras == null) {
                // delete existing label
                if (labels.containsKey(stop)) {
                    TextView existing = (TextView)labels.get(stop);
                    layer.measureAddLayer.removeView(existing);
                    labels.remove(stop);
                }

            } else {
                // position above the staff
                float renderX = ((Float)xPositions.get(i)).floatValue();
                int labelCenterX = (int)((float)(renderX + originX) + 5.0F);
                float labelY = staff.getNoteStopLeftX(stop);
                // getNoteStopLeftX gives the label's vertical start here. It is clamped so the
                // label never starts lower than 7dp above the staff top, since a smaller y is
                // higher. With density 2 and a staff top of 40, any value above 26 becomes 26.
                if (labelY > staff.getStaffYTop() - 7.0F * AppSettings.density) {
                    labelY = staff.getStaffYTop() - 7.0F * AppSettings.density;
                }
                String comment = stop.comment;
                if (comment != null && comment.length() > 0) {
                    // A stop with a comment gets its comment label from layoutLyrics at this
                    // clamped value minus 18dp. The extras label is lifted 10dp further so it sits
                    // above that label.
                    labelY -= 10.0F * AppSettings.density;
                }
                labelY -= 18.0F * AppSettings.density;
                int tY1 = (int)(
                        ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y +
                        labelY);

                // make room for the text of a single note
                if (!songLane.accented && noteList.size() == 1) {
                    ChordNote note1 = (ChordNote)noteList.get(0);
                    String noteText = note1.text;
                    if (noteText != null && noteText.length() > 0) {
                        // Unaccented single notes with text get that text from layoutNoteLabels
                        // 16dp above the clamped value. Moving another 10dp keeps the extras
                        // label, at 28dp, clear of it.
                        tY1 = (int)((float)tY1 - 10.0F * AppSettings.density);
                    }
                }

                // place the label
                placeStopLabel(stop, labelCenterX, tY1);

            }  // extras empty

        }  // each renderX

        // -- measures --
        for(int index = 0; index < staff.getMeasures().size(); index++) {
            Measure measure = (Measure)staff.getMeasures().get(index);

            // remove the old labels of this measure
            String mhash = String.valueOf(measure.hashCode());

            // Keys are collected first and removed after the loop, because removing from the map
            // while iterating its keySet would throw ConcurrentModificationException. Every
            // ornament label of a measure is rebuilt on each pass.
            ArrayList viewsToRemove = new ArrayList();
            for (Object key : dynamicViewsMap.keySet()) {
                if (((String)key).contains(mhash)) {
                    TextView tv = (TextView)dynamicViewsMap.get(key);
                    layer.measureAddLayer.removeView(tv);
                    viewsToRemove.add(key);
                }
            }
            for (Iterator idx = viewsToRemove.iterator(); idx.hasNext();) {
                dynamicViewsMap.remove((String)idx.next());
            }

            if(measure.ornaments != null) {
                // The divider list is indexed by measure index, so it needs an entry for every
                // measure that has ornaments.
                ListHolder holder = (ListHolder)staff.getMeasureBeatDividerPositions().get(index);

                for (Iterator idx2 = measure.ornaments.iterator(); idx2.hasNext();) {
                    ChordSymbol ornament = (ChordSymbol)idx2.next();

                    // only ornaments on an existing beat
                    if (ornament.index >= 0 && ornament.index < holder.items.size())
                    {
                        // Ornaments whose index falls outside this measure's beat dividers get no
                        // label.
                        float j = ((Float)holder.items.get(ornament.index)).floatValue();

                        TextView labelView = new TextView(AppSettings.context);

                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)this.baseTextSize);
                        labelView.setTextColor(Color.BLACK);
                        labelView.setTypeface(this.dynamicFont);
                        labelView.setGravity(17);
                        String labelText = ornament.toString();
                        labelView.setText(labelText);

                        float scaledText = (float)this.baseTextSize * AppSettings.density;
                        float targetX = originX + j - AppUtils.measureTextWidth(labelText, Typeface.DEFAULT, scaledText) / 2;
                        int localX = (int)(AppSettings.density * 3.0F + targetX);
                        float staffY = ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y;
                        int localY = (int)(staff.getStaffYTop() + staffY - AppSettings.density * 7.0F); // 7dp above staff

                        Paint.FontMetricsInt metrics = labelView.getPaint().getFontMetricsInt();
                        int height = (int)(16.0F * AppSettings.density);
                        if (metrics.bottom - metrics.top > height) {
                            height = metrics.bottom - metrics.top;
                        }
                        int adjustY = (int)(localY - (AppSettings.density * 2.0F + height));

                        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, height, localX, adjustY);

                        layer.measureAddLayer.addView(labelView, layoutParams);
                        // The key starts with the same hash text as mhash, which is how the next
                        // pass finds this label to remove it.
                        dynamicViewsMap.put(
                                String.format("%d-%d", new Object[]{
                                        Integer.valueOf(measure.hashCode()), Integer.valueOf(ornament.index)}),
                                labelView);
                    }  // have ornament

                }  // idx2 loop
            }  // ornaments present
        }  // each measure, measureIndex

    }


    // position the dynamics labels below the staff

    public final void layoutDynamics(int staffIndex) {
        Score model = this.score;
        SongEditingActivity layer = this.activity;
        HashMap labelsMap = this.accidentalViews;
        UIMusicStaff staff = (UIMusicStaff)this.staffViews.get(staffIndex);

        // 8 is View.GONE. Hidden staves keep their existing dynamics labels untouched.
        if (staff.getVisibility() == 8) {
            return;
        }

        List stops = staff.getNoteStops();
        List xPositions = staff.getNoteStopRenderPositions();

        for (int i = 0; i < xPositions.size(); i++) {
            Chord stop = (Chord)stops.get(i);

            // A label is shown when the stop has a dynamics level or a sforzando value other than
            // 1. Otherwise any old label is removed.
            if ((stop.dynamics != DynamicsLevel.DYNAMICS_NONE) || (stop.sforzando != 1)) {
                int scrollOffset;
                if (staffIndex < model.altTracks.size()) {
                    scrollOffset = layer.getScrollOffset();
                } else {
                    scrollOffset = layer.getNoteAreaWidth();
                }
                float renderX = ((Float)xPositions.get(i)).floatValue();

                float staffTopY = ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y;
                float labelTopY = staffTopY + (int)(model.format.staffGap * AppSettings.density);

                // lyrics present
                if(stop.lyrics.size() >= 2) {
                    labelTopY += ((stop.lyrics.size() - 1) * SongEditingActivity.gapPx);
                }

                // Together with the addition above, any lyric count of one or more lifts the label
                // by exactly one gapPx. With three lyrics it adds 2 gapPx and then takes away 3.
                // With no lyrics nothing changes.
                labelTopY -= (stop.lyrics.size() * SongEditingActivity.gapPx);
                float yOffset = stop.lyrics.size() == 0 ? 20.0F : 10.0F;  // 20dp without lyrics, 10dp with
                int labelY = (int)(labelTopY - yOffset * AppSettings.density);

                // space for the octave sign
                labelY -= (stop.octaveSign.isVisible() ? (15.0F * AppSettings.density) : 0.0F);

                String labelText;
                TextView labelView;
                // This local shadows the field. The dp text size is the notation font ascent for
                // the score's font size.
                float baseTextSize = model.format.fontSize;
                NotationFontMetrics.getInstance();
                baseTextSize = NotationFontMetrics.ascentForSize(baseTextSize);

                if (labelsMap.containsKey(stop)) {
                    labelView = (TextView)labelsMap.get(stop);
                } else {
                    labelView = new TextView(AppSettings.context);
                    labelView.setTypeface(condensedTypeface);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
                    labelView.setBackgroundColor(Color.TRANSPARENT);
                    labelView.setTextColor(Color.BLACK);
                    labelView.setGravity(17);
                    labelsMap.put(stop, labelView);
                    layer.measureAddLayer.addView(labelView);
                }

                if (labelView != null) {
                    labelView.setText(stop.getDynamicsText());
                    labelText = labelView.getText().toString();

                    float scaledText = baseTextSize * AppSettings.density;
                    float targetX = (int)((float)scrollOffset + renderX) - AppUtils.measureTextWidth(labelText, Typeface.DEFAULT, scaledText) / 2;
                    int px = (int)(3.0F * AppSettings.density + targetX);

                    // Fresh params are set on every pass, so a reused view still follows its stop.
                    AbsoluteLayout.LayoutParams lps = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, px, labelY);
                    labelView.setLayoutParams(lps);

                }

            } else {
                // delete existing label
                if (labelsMap.containsKey(stop)) {
                    TextView existing = (TextView)labelsMap.get(stop);
                    layer.measureAddLayer.removeView(existing);
                    labelsMap.remove(stop);
                }

            }  // no dynamics present

        }  // stops

    }

    // position the text of single notes above the staff

    public final void layoutNoteLabels(int staffIndex) {
        HashMap textViews = this.noteLabelViews;
        SongEditingActivity layer = this.activity;
        UIMusicStaff staff = (UIMusicStaff)this.staffViews.get(staffIndex);
        Score model = this.score;
        Staff songLane = (Staff)ListUtils.elementAt(model.altTracks, staffIndex);

        // Repeat count 3 removes both the text and the alt labels of every note on this staff and
        // lays out nothing. Map.remove returns the view, so one call both finds and unregisters
        // it.
        if (songLane.getRepeatCount() == 3) {
            // -- delete all previous labels --

            for (Iterator idx = staff.getNoteStops().iterator(); idx.hasNext(); ) {
                Chord stop = (Chord)idx.next();
                ArrayList noteList = stop.notes;

                for (int i = 0; i < noteList.size(); i++) {
                    ChordNote note = (ChordNote)noteList.get(i);

                    // notes
                    TextView labelView = (TextView)textViews.remove(note);
                    if (labelView != null) {
                        layer.measureAddLayer.removeView(labelView);
                    }
                    // -- notes (alt)
                    labelView = (TextView)noteAltTextViews.remove(note);
                    if (labelView != null) {
                        layer.measureAddLayer.removeView(labelView);
                    }
                }
            }

            return;
        }

        float laneY = ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y;

        List stops = staff.getNoteStops();
        List xPositions = staff.getNoteStopRenderPositions();

        int offset;
        if (staffIndex < model.altTracks.size()) {
            offset = layer.getScrollOffset();
        } else {
            offset = layer.getNoteAreaWidth();
        }
        for (int i = 0; i < xPositions.size(); i++) {
            float f;
            int textTop;
            Chord stop = (Chord)stops.get(i);
            ArrayList noteList = stop.notes;

            if (stop.notes.size() != 1) {
                // only single notes, no chords
                continue;

            } else {
                ChordNote note = (ChordNote)noteList.get(0);

                String labelText = note.text;
                if (labelText != null && labelText.length() > 0) {
                    if (songLane.accented) {
                        // Accented lanes place the text from the staff gap below the lane y,
                        // raised by 20 scaled by displayScale rather than by density.
                        textTop = (int) (model.format.staffGap * AppSettings.density + laneY
                                - SongEditingActivity.displayScale * 20.0f);

                    } else {
                        f = staff.getNoteStopLeftX(stop);
                        if (f > staff.getStaffYTop() - (AppSettings.density * 7.0f)) {
                            f = staff.getStaffYTop() - (AppSettings.density * 7.0f);
                        }
                        // labelText is reused for the comment. The view text below still comes
                        // from note.text.
                        labelText = stop.comment;
                        if (labelText != null && labelText.length() > 0) {
                            f -= 10.0f * AppSettings.density;
                        }
                        // Worked: density 2, a clamped value of 26, a comment and lane y 100 give
                        // 26 - 20 - 32 + 100 = 74.
                        textTop = (int) (f - (16.0f * AppSettings.density) + laneY);
                    }

                    int labelLLX = (int) (((Float) xPositions.get(i)).floatValue() + ((float) offset));
                    TextView labelView;

                    if (textViews.containsKey(note)) {
                        labelView = (TextView) textViews.get(note);
                    } else {
                        labelView = new TextView(AppSettings.context);
                        labelView.setTypeface(chordFont);
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) this.marginWidth);
                        labelView.setBackgroundColor(Color.TRANSPARENT);
                        labelView.setTextColor(Color.BLACK);
                        labelView.setGravity(17);
                        textViews.put(note, labelView);
                        layer.measureAddLayer.addView(labelView);
                    }

                    if (labelView != null) {
                        labelView.setText(note.text);
                        labelView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, labelLLX, textTop));
                    }

                } else if (textViews.containsKey(note)) {
                    // A note whose text became empty loses its label. Chords are skipped above, so
                    // the labels of their notes stay as they are.
                    TextView labelView = (TextView) textViews.get(note);
                    layer.measureAddLayer.removeView(labelView);
                    textViews.remove(note);

                }

            }  // notes.size() == 1

        }  // end for -- notes

    }

    // position the comment label of a stop

    public final void placeLyric(Chord stop, int anchorX, int anchorY) {
        float space = this.score.format.fontSize;
        NotationFontMetrics.getInstance();
        space = NotationFontMetrics.spaceWidthForSize(space);
        HashMap labels = this.dynamicViews;

        TextView textView;
        if (labels.containsKey(stop)) {
            textView = (TextView)labels.get(stop);
        } else {
            textView = new TextView(AppSettings.context);
            textView.setTypeface(lightTypeface);
            // The size is in pixels here, unlike the dp sizes of the other labels.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, space);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(17);
            labels.put(stop, textView);

            // The view is added without params, so the cast below needs measureAddLayer to supply
            // AbsoluteLayout.LayoutParams by default.
            activity.measureAddLayer.addView(textView);
        }

        if (textView != null) {
            textView.setText(stop.comment);
            String textStr = textView.getText().toString();
            float _space = space * AppSettings.density;
            float w = anchorX - AppUtils.measureTextWidth(textStr, Typeface.DEFAULT, _space) / 2;

            // X-coordinate now
            int i = (int) (AppSettings.density * 3.0f + w);

            AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams)textView.getLayoutParams();
            layout.x = i;
            layout.y = anchorY;
            // The height is fixed at 16dp whatever the font size. y is the anchor as given, while
            // x is centered with a 3dp shift.
            layout.height = (int) (AppSettings.density * 16.0f);
        }

    }

    public final void layoutLyrics(int staffIndex) {
        // comments of the main stops go above the staff, those of the second stops below
        Score model = this.score;
        HashMap levelViews = this.dynamicViews;
        SongEditingActivity layer = this.activity;

        UIMusicStaff staffView = (UIMusicStaff)this.staffViews.get(staffIndex);
        float laneY;
        int labelY;

        if (staffView.getVisibility() == 8) {
            return;
        }

        // -- main --
        List stops = staffView.getNoteStops();
        List xPositions = staffView.getNoteStopRenderPositions();
        int i;

        for (i = 0; i < xPositions.size(); i++) {
            Chord stop = (Chord)stops.get(i);
            String text = stop.comment;

            // existing label
            if (text == null || text.length() == 0) {
                if (levelViews.containsKey(stop)) {
                    TextView labelView = (TextView)levelViews.get(stop);
                    layer.measureAddLayer.removeView(labelView);
                    levelViews.remove(stop);
                }  //end levelViews

                continue;
            }

            // X-coordinate
            int noteX;
            if (staffIndex < model.altTracks.size()) {
                noteX = layer.getScrollOffset();
            } else {
                noteX = layer.getNoteAreaWidth();
            }
            float renderX = ((Float)xPositions.get(i)).floatValue();
            noteX = (int)(renderX + noteX);

            // Y-coordinate
            float _y = staffView.getNoteStopLeftX(stop);
            if(_y > staffView.getStaffYTop() - (7.0F*AppSettings.density)) {
                _y = staffView.getStaffYTop() - (7.0F*AppSettings.density);
            }
            // The comment label ends 18dp above the clamped value. layoutStaffLabels lifts the
            // extras label 10dp over this.
            _y = (float)(_y - (18.0F*AppSettings.density));

            labelY = (int)(((AbsoluteLayout.LayoutParams)staffView.getLayoutParams()).y + _y);

            placeLyric(stop, noteX, labelY);
        }  //end for -- stops


        // -- second stops --
        stops = staffView.getNoteStops2();
        xPositions = staffView.getNoteStopRenderPositions2();

        // This loop runs over the second stops, so the second render positions must be at least as
        // long.
        for (i = 0; i < stops.size(); i++) {
            Chord stop = (Chord)stops.get(i);
            String text = stop.comment;

            // existing lyric / label
            if (text == null || text.length() == 0) {
                if (levelViews.containsKey(stop)) {
                    TextView labelView = (TextView)levelViews.get(stop);
                    layer.measureAddLayer.removeView(labelView);
                    levelViews.remove(stop);
                }  //end levelViews

                continue;
            }

            // X-coordinate
            int noteX;
            if (staffIndex < model.altTracks.size()) {
                noteX = layer.getScrollOffset();
            } else {
                noteX = layer.getNoteAreaWidth();
            }
            float renderX = ((Float) xPositions.get(i)).floatValue();
            noteX = (int) (renderX + noteX);

            // Y-coordinate - below the staff, above the lyrics
            laneY = ((AbsoluteLayout.LayoutParams)staffView.getLayoutParams()).y +
                    (int)(this.score.format.staffGap*AppSettings.density
                            - stop.lyrics.size() * SongEditingActivity.gapPx);

            float yOffset = stop.lyrics.size() == 0 ? 20.0F : 10.0F; // 20dp without lyrics, 10dp with
            labelY = (int)(laneY - (yOffset* AppSettings.density));

            // octave sign - 15dp tall
            labelY -= (stop.octaveSign.isVisible() ? (15.0F * AppSettings.density) : 0.0F);
            // dynamics label - 15dp tall
            labelY -= (stop.getDynamicsText().length() > 0 ? (15.0F*AppSettings.density) : 0.0F);

            placeLyric(stop, noteX, labelY);
        }  //end for -- stops

    }

    // position the label of single notes above the staff, above their text
    public final void layoutAltNoteLabels(int staffIndex) {
        HashMap textViews = this.noteAltTextViews;
        SongEditingActivity layer = this.activity;
        UIMusicStaff staff = (UIMusicStaff)this.staffViews.get(staffIndex);
        Score model = this.score;
        Staff songLane = (Staff)ListUtils.elementAt(model.altTracks, staffIndex);

        float laneY = ((AbsoluteLayout.LayoutParams)staff.getLayoutParams()).y;

        List stops = staff.getNoteStops();
        List xPositions = staff.getNoteStopRenderPositions();

        int offset;
        if (staffIndex < model.altTracks.size()) {
            offset = layer.getScrollOffset();
        } else {
            offset = layer.getNoteAreaWidth();
        }
        for (int i = 0; i < xPositions.size(); i++) {
            float f;
            int textTop;
            Chord stop = (Chord)stops.get(i);
            ArrayList noteList = stop.notes;

            if (stop.notes.size() != 1) {
                // only single notes, no chords
                continue;

            } else {
                ChordNote note = (ChordNote)noteList.get(0);

                String labelText = note.label;
                if (labelText != null && labelText.length() > 0) {
                    if (songLane.accented) {
                        textTop = (int) (model.format.staffGap * AppSettings.density + laneY
                                - SongEditingActivity.displayScale * 20.0f);

                    } else {
                        f = staff.getNoteStopLeftX(stop);
                        if (f > staff.getStaffYTop() - (AppSettings.density * 7.0f)) {
                            f = staff.getStaffYTop() - (AppSettings.density * 7.0f);
                        }
                        labelText = stop.comment;
                        if (labelText != null && labelText.length() > 0) {
                            f -= 10.0f * AppSettings.density;
                        }
                        textTop = (int) (f - (16.0f * AppSettings.density) + laneY);
                    }

                    labelText = note.text;
                    if (labelText != null && labelText.length() > 0) {
                        // The label goes 8dp above the note text that layoutNoteLabels places from
                        // the same base.
                        f = 8.0f * AppSettings.density;
                        textTop = (int) (((float) textTop) - f);
                    }

                    int labelLLX = (int) (((Float) xPositions.get(i)).floatValue() + ((float) offset));
                    TextView labelView;

                    if (textViews.containsKey(note)) {
                        labelView = (TextView) textViews.get(note);
                    } else {
                        labelView = new TextView(AppSettings.context);
                        labelView.setTypeface(serifTypeface);
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) this.marginWidth);
                        labelView.setBackgroundColor(Color.TRANSPARENT);
                        labelView.setTextColor(Color.BLACK);
                        labelView.setGravity(17);
                        textViews.put(note, labelView);
                        layer.measureAddLayer.addView(labelView);
                    }

                    if (labelView != null) {
                        labelView.setText(note.label);
                        labelView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, labelLLX, textTop));
                    }

                } else if (textViews.containsKey(note)) {
                    TextView labelView = (TextView) textViews.get(note);
                    layer.measureAddLayer.removeView(labelView);
                    textViews.remove(note);

                }

            }  // notes.size() == 1

        }  // end for -- notes

    }
}
