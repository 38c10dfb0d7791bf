/*
 * Shows a two-page grid of drum pads under a header of page tabs and icon buttons, and turns
 * touches on the pads into MIDI note on, note off and aftertouch events sent through the editing
 * activity. rebuildPads builds the PadHit list from the page's row layout, minus the pads hidden
 * in shared preferences. onLayout then stacks the pads into up to three horizontal bands and
 * stores each pad's rectangle in it. onDraw and the touch handler both read those rectangles, so
 * hit testing only matches what the last layout placed. Held pointers live in activeButtons and
 * consumedButtons from press until releasePointer clears them.
 */
package app.score;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sc.scorecreator.R;
import com.sc.scorecreator.SongEditingActivity;

import app.dialog.EditorCallbacks;
import app.ui4.MenuItemClickListener2;
import app.ui4.MultiClickListener;

import app.model.DrumMap;
import app.model.KitPreset;
import app.model.ModelComparator;
import music.Localization;
import app.util.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DrumPadView extends ViewGroup {
	public static final int[] ROLL_RATES = {240, 120, 60, 160, 80};
	/**
	 * The only repeat values getRepeatSetting accepts from preferences; any other stored value
	 * reads as 0.
	 */
	public static final int[] REPEAT_RATES = {480, 240, 120, 60, 160, 80};
	public static final int[] VELOCITY_LEVELS = {40, 64, 90, 110, 127};
	public KitPreset kitPreset;
	public DrumPadListener listener;
	/**
	 * Tom count; -1 until setToms is called. rebuildPads clamps it to 0, and getRowLayout treats
	 * anything outside 1..5 as 0.
	 */
	public int kit = -1;
	/**
	 * Rebuilt by rebuildPads; each pad's rectangle is filled in by onLayout.
	 */
	public final ArrayList<PadHit> pads = new ArrayList<>();
	/** Pointer id to the pad key it pressed. */
	public final SparseArray<Integer> activeButtons = new SparseArray<>();
	/** Pointers whose press was sent as aftertouch and need no note off. */
	public final HashSet<Integer> consumedButtons = new HashSet<>();
	/**
	 * Pad key to the velocity of its current highlight; onDraw tints any pad found here.
	 */
	public final HashMap<Integer, Integer> flashedButtons = new HashMap<>();
	/**
	 * Pad key to the token of its latest flash. A delayed clear only acts if its token is still
	 * current, so a retrigger within the delay keeps the pad lit.
	 */
	public final HashMap<Integer, Object> flashReset = new HashMap<>();
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final ArrayList<ImageButton> buttons = new ArrayList<>();
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG), strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	public final float density;
	public final int accentColor, textColor;
	/**
	 * 0 for the kit page and 1 for the common page; any stored value other than 1 gives 0.
	 */
	public int page;
	public final LinearLayout row;
	public final TextView kitTab, commonTab;
	public final ImageButton repeatButton, velocityButton, takeButton, shownButton, helpButton;

	public DrumPadView(Context context) {
		super(context);
		// ViewGroup skips onDraw unless setWillNotDraw(false) is called. With splitting off, every
		// pointer arrives in this view's single event stream.
		setWillNotDraw(false); setMotionEventSplittingEnabled(false);
		density = context.getResources().getDisplayMetrics().density;
		accentColor = context.getColor(R.color.sc_teal); textColor = context.getColor(R.color.sc_toolbar_button_text);
		setBackgroundColor(context.getColor(R.color.sc_surface));
		strokePaint.setStyle(Paint.Style.STROKE); labelPaint.setTextSize(12f * density);
		labelPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		page = context.getSharedPreferences("scorecreator", Context.MODE_PRIVATE).getInt("drumPads.page", 0) == 1 ? 1 : 0;
		row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL);
		row.setBackgroundResource(R.drawable.form_segment_bg);
		kitTab = createPageTab(context, R.string.drum_pads_kit, 0); 
		commonTab = createPageTab(context, R.string.drum_pads_more, 1);
		addView(row);
		repeatButton = createMenuButton(context, R.drawable.ic_pads_repeat, R.string.drum_pads_repeat, new PadButtonListener(this, 0));
		velocityButton = createMenuButton(context, R.drawable.ic_pads_velocity, R.string.midi_track_velocity, new PadButtonListener(this, 1));
		takeButton = createMenuButton(context, R.drawable.ic_pads_take, R.string.audio_take, new PadButtonListener(this, 2));
		shownButton = createMenuButton(context, R.drawable.ic_pads_shown, R.string.drum_pads_shown, new PadButtonListener(this, 3));
		helpButton = createMenuButton(context, R.drawable.ic_form_question, R.string.help, new PadButtonListener(this, 4));
		updateTabs(); rebuildPads();
	}
	/**
	 * The button is added as a child and to buttons, but gets no position here; onLayout sizes and
	 * places it. The title string doubles as its content description.
	 */
	public final ImageButton createMenuButton(Context context, int icon, int title, View.OnClickListener action) {
		ImageButton button = new ImageButton(context); button.setImageResource(icon); button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		button.setBackgroundResource(android.R.drawable.list_selector_background); button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		int padding = Math.round(6f * density); button.setPadding(padding, padding, padding, padding); 
		button.setContentDescription(context.getString(title)); button.setOnClickListener(action); addView(button); buttons.add(button); return button;
	}
	/**
	 * Each tab gets width 0 and weight 1, so the two tabs split the row evenly.
	 */
	public final TextView createPageTab(Context context, int label, int target) {
		TextView tab = new TextView(context); tab.setText(label); tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
		tab.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); tab.setGravity(Gravity.CENTER);
		tab.setSingleLine(true); tab.setEllipsize(TextUtils.TruncateAt.END); int padding = Math.round(10f * density);
		tab.setPadding(padding, 0, padding, 0); tab.setOnClickListener(new MultiClickListener(target, 2, this));
		row.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)); return tab;
	}
	/**
	 * Marks the tab for page as selected. It also shows the repeat button's on background while a
	 * valid repeat rate is stored.
	 */
	public final void updateTabs() {
		Context context = getContext(); TextView[] tabs = {kitTab, commonTab}; 
		for (int i = 0; i < tabs.length; i++) {
			TextView tab = tabs[i]; boolean selected = i == page;
			tab.setBackgroundResource(selected ? R.drawable.form_segment_selected : 0);
			tab.setTextColor(selected ? 0xFFFFFFFF : context.getColor(R.color.sc_toolbar_button_text));
		}
		int bg = getRepeatSetting(context) > 0 ? R.drawable.strip_automation_on_bg : android.R.drawable.list_selector_background; 
		repeatButton.setBackgroundResource(bg);
	}
	/**
	 * Each band's keys are sorted with ModelComparator, and hidden keys are dropped. The band
	 * index is kept in column so onLayout can group the pads again.
	 */
	public final void rebuildPads() {
		pads.clear(); int index = page, count = Math.max(0, this.kit); 
		HashSet<Integer> hidden = getHiddenPads(); ArrayList<int[]> visible = new ArrayList<>();
		int[][] layout = getRowLayout(index, count);
		for (int i = 0; i < layout.length; i++) {
			ArrayList<Integer> row = new ArrayList<>();
			for (int key : layout[i]) row.add(key);
			Collections.sort(row, new ModelComparator(25));
			for (int key : row) if (!hidden.contains(key)) visible.add(new int[]{key, i});
		}
		for (int[] pad : visible) {
			PadHit hit = new PadHit(); hit.note = pad[0]; hit.column = pad[1];
			// Weights set a pad's share of its row's width. For example, page 0's last band is
			// keys 0 and 12: key 0 gets 2.5/3.5, about 71%, and key 12 about 29%.
			hit.weight = hit.note == 0 || hit.note == 15 ? 2.5f : hit.note == 4 || hit.note == 10 ? 1.5f : 1f;
			pads.add(hit);
		}
		requestLayout(); invalidate();
	}
	/**
	 * Lists every pad of the current layout, hidden ones included, as a checkable item. Item ids
	 * are key + 1, and only pads not in the hidden set start checked.
	 */
	public final void showMenu(View view) {
		Context context = getContext(); CardPopupMenu menu = new CardPopupMenu(context, view);
		menu.title = context.getString(R.string.drum_pads_shown); HashSet<Integer> hidden = getHiddenPads();
		ArrayList<Integer> visible = new ArrayList<>(); int[][] layout = getRowLayout(page, this.kit);
		for (int r = 0; r < layout.length; r++) for (int k : layout[r]) {
			int id = k + 1;
			menu.menu.getMenu().add(0, id, 0, k == 100 ? context.getString(R.string.drum_cross_stick) 
				: k == 102 ? context.getString(R.string.drum_ride_bell) : DrumMap.getTomName(context, k, kit));
			if (!hidden.contains(k)) visible.add(id);
		}
		int[] checked = new int[visible.size()]; for (int i = 0; i < checked.length; i++) checked[i] = visible.get(i);
		menu.addCheckedIds(checked); menu.itemClickListener = new MenuItemClickListener2(6, this, view);
		menu.show();
	}
	public void setListener(DrumPadListener value) { listener = value; }
	/**
	 * A stored value of, say, 100 is not in REPEAT_RATES and returns 0.
	 */
	public static int getRepeatSetting(Context context) {
		int value = getPrefs(context).getInt("drumPads.repeat", 0);
		for (int rate : REPEAT_RATES) if (rate == value) return value;
		return 0;
	}
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
	}
	/**
	 * Rebuilds only when the count changes. The first call after construction rebuilds for any
	 * value other than -1.
	 */
	public void setToms(int value) {
		if (value == kit) return; kit = value; rebuildPads();
	}
	/**
	 * Toolbar buttons go right to left, help first at the right edge, as 34dp squares centred in
	 * the 36dp header with 2dp gaps. GONE buttons leave no gap.
	 */
	@Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left, height = bottom - top, headerHeight = Math.round(36f * density), size = Math.round(34f * density);
		ImageButton[] toolbar = {helpButton, shownButton, takeButton, velocityButton, repeatButton};
		int buttonRight = width - Math.round(4f * density);
		for (ImageButton button : toolbar) {
			if (button.getVisibility() == GONE) continue;
			button.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
			int left2 = buttonRight - size, top2 = (headerHeight - size) / 2; button.layout(left2, top2, left2 + size, top2 + size);
			buttonRight = left2 - Math.round(2f * density);
		}
		// The tab row is at most 220dp wide and stops 16dp short of the leftmost button. It never
		// goes negative when the buttons take all the width.
		int rowWidth = Math.max(0, Math.min(Math.round(220f * density), buttonRight - Math.round(16f * density)));
		int rowHeight = Math.round(28f * density);
		row.measure(MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
		row.layout(Math.round(8f * density), (headerHeight - rowHeight) / 2, Math.round(8f * density) + rowWidth, (headerHeight - rowHeight) / 2 + rowHeight);
		// rowsHeight is the bottom of the pad area. Taking the max with areaTop keeps the
		// rectangle from inverting when the view is shorter than the header.
		float pad = 6f * density, areaTop = headerHeight + 2f * density, rowsHeight = Math.max(areaTop, height - pad), padSize = 64f * density;
		RectF area = new RectF(pad, areaTop, width - pad, rowsHeight);
		ArrayList<List<List<PadHit>>> grouped = new ArrayList<>(); float totalWeight = 0;
		for (int column = 0; column < 3; column++) {
			ArrayList<PadHit> columnPads = new ArrayList<>();
			for (PadHit hit : pads) if (hit.column == column) columnPads.add(hit);
			ArrayList<List<PadHit>> rows = new ArrayList<>();
			if (!columnPads.isEmpty()) {
				// Finds how many 64dp pads with 6dp gaps fit, then spreads the pads evenly over
				// the rows. Example at density 1, area width 348: (348+6)/70 gives 5 per row.
				// Seven pads then give rowCount 2 and rowSize 4, so rows of 4 and 3 rather than 5
				// and 2.
				int perRow = Math.max(1, (int) Math.floor((area.width() + pad) / (padSize + pad)));
				int rowCount = (int) Math.ceil(columnPads.size() / (double) perRow);
				int rowSize = (int) Math.ceil(columnPads.size() / (double) rowCount);
				for (int i = 0; i < columnPads.size(); i += rowSize) rows.add(columnPads.subList(i, Math.min(columnPads.size(), i + rowSize)));
				// Rows of band 2 count as 0.85 of a row, so they come out shorter.
				totalWeight += rows.size() * (column == 2 ? 0.85f : 1f);
			}
			grouped.add(rows);
		}
		// No pads at all: nothing to place.
		if (totalWeight == 0) return;
		// unit is the height left after the gaps between rows, divided by the total row weight.
		// Example: height 300, gap 6, one row each in bands 0 and 2 and two in band 1. totalWeight
		// is 3.85, so unit = (300 - 6*2.85)/3.85 ≈ 73.5, and band 2 rows are ≈ 62.5.
		float unit = (area.height() - pad * (Math.max(1, totalWeight) - 1)) / totalWeight, y = area.top;
		for (int column = 0; column < 3; column++) {
			// The 20px floor can push rows past the bottom of a very short area.
			float padHeight = Math.max(20f, unit * (column == 2 ? 0.85f : 1f));
			for (List<PadHit> rows : grouped.get(column)) {
				float weight = 0; for (PadHit hit : rows) weight += hit.weight;
				// Width left after the gaps, shared by the pads in proportion to their weight.
				float x = area.left, width2 = area.width() - pad * (rows.size() - 1);
				for (PadHit hit : rows) {
					float padWidth = width2 * hit.weight / weight;
					// Edges are rounded to whole pixels, while x keeps the unrounded running
					// position.
					hit.r.set(Math.round(x), Math.round(y), Math.round(x + padWidth), Math.round(y + padHeight)); x += padWidth + pad;
				}
				y += padHeight + pad;
			}
		}
	}
	/**
	 * Takes exactly the size the parent offers; children are measured in onLayout instead.
	 */
	@Override public final void onMeasure(int width, int height) {
		setMeasuredDimension(MeasureSpec.getSize(width), MeasureSpec.getSize(height));
	}
	/**
	 * A flashed pad gets an accent overlay with alpha 0.25 + 0.6*velocity/127. Velocity 127 gives
	 * 0.85, and the aftertouch flash of 20 gives about 0.34. An idle pad gets a faint accent band
	 * over its top 22%.
	 */
	@Override public final void onDraw(Canvas canvas) {
		float radius = 10f * density; 
		for (PadHit hit : pads) {
			if (hit.r.isEmpty()) continue; Integer note = hit.note, velocity = flashedButtons.get(note);
			fillPaint.setStyle(Paint.Style.FILL); fillPaint.setColor(hit.column == 2 ? Color.rgb(0xF2, 0xF2, 0xF2) : Color.WHITE);
			canvas.drawRoundRect(hit.r, radius, radius, fillPaint); int padAccent = accentColor;
			if (velocity != null) {
				fillPaint.setColor(withAlpha(0.25f + 0.6f * velocity / 127f, padAccent));
				canvas.drawRoundRect(hit.r, radius, radius, fillPaint);
			} else {
				canvas.save(); canvas.clipRect(hit.r.left, hit.r.top, hit.r.right, hit.r.top + Math.round(hit.r.height() * 0.22f));
				fillPaint.setColor(withAlpha(0.07f, padAccent)); canvas.drawRoundRect(hit.r, radius, radius, fillPaint); canvas.restore();
			}
			strokePaint.setColor(padAccent); strokePaint.setStrokeWidth(1.5f * density);
			// Icon side is 35% of the pad's smaller side, capped at 22dp.
			canvas.drawRoundRect(hit.r, radius, radius, strokePaint); float size = Math.min(22f * density, Math.min(hit.r.width() * 0.35f, hit.r.height() * 0.35f)); 
			// Pads at least 48dp tall also get a label. Their icon moves up by three quarters of
			// its size to make room.
			boolean inline = hit.r.height() >= 48f * density; float centerY = hit.r.centerY() - (inline ? size * 0.75f : 0);
			drawPadIcon(canvas, hit.note, new RectF(hit.r.centerX() - size / 2, centerY - size / 2, hit.r.centerX() + size / 2, centerY + size / 2), velocity != null ? Color.WHITE : accentColor, density);
			if (inline) {
				Context context = getContext(); int toms = Math.max(0, kit); String label = null;
				// A kit preset name, looked up by MIDI note and localized, wins for every pad but
				// cross stick and ride bell. Otherwise the fixed strings or the tom name are used.
				if (kitPreset != null && hit.note != 100 && hit.note != 102) {
					String mapped = kitPreset.keyNames != null ? kitPreset.keyNames.get(padToNote(hit.note)) : null;
					String value = mapped == null ? null : Localization.lookupStringResource(mapped); if (value != null) label = value;
				}
				if (label == null) {
					if (hit.note == 100) label = context.getString(R.string.drum_cross_stick);
					else if (hit.note == 102) label = context.getString(R.string.drum_ride_bell);
					else label = DrumMap.getTomName(context, hit.note, toms);
				}
				// A zero-width space after each hyphen gives StaticLayout a break point inside
				// hyphenated names.
				label = label.replace("-", "-\u200B"); labelPaint.setColor(velocity != null ? Color.WHITE : Color.rgb(64, 64, 64));
				float textTop = centerY + size / 2 + 3f * density; int textWidth = Math.max(1, Math.round(hit.r.width() - 8f * density));
				// The size is reset for each pad, then shrunk so the longest unbreakable word
				// fits, but not below 60%. Example: textWidth 80 and longest word 100 at 12px
				// gives 9.6px.
				float textSize = 12f * density; labelPaint.setTextSize(textSize); float longest = 0;
				for (String part : label.split("[\\s\u200B]+")) longest = Math.max(longest, labelPaint.measureText(part));
				if (longest > textWidth) labelPaint.setTextSize(Math.max(textSize * 0.6f, textSize * textWidth / longest));
				// One or two lines, depending on how many fit between the text top and the pad
				// bottom.
				int maxLines = Math.max(1, Math.min(2, (int) Math.floor((hit.r.bottom - textTop - 2f * density) / labelPaint.getFontSpacing())));
				Layout layout = StaticLayout.Builder.obtain(label, 0, label.length(), labelPaint, textWidth)
					.setAlignment(Layout.Alignment.ALIGN_CENTER).setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END).build();
				canvas.save(); canvas.translate(hit.r.left + 4f * density, textTop); 
				// The clip keeps an ellipsized or oversized layout inside the pad.
				canvas.clipRect(0, 0, textWidth, hit.r.bottom - textTop - 2f * density); layout.draw(canvas); canvas.restore();
			}
		}
	}
	/**
	 * Lights the pad at this velocity for 120ms.
	 */
	public final void flashPad(int note, int velocity) {
		flashedButtons.put(note, velocity); Object token = new Object(); flashReset.put(note, token); invalidate();
		handler.postDelayed(() -> { if (flashReset.get(note) == token) { flashReset.remove(note); flashedButtons.remove(note); invalidate(); } }, 120L);
	}
	/**
	 * Always returns true, so this view keeps receiving every event of a gesture.
	 */
	@Override public final boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				// Stops an enclosing view from taking over the gesture, for example to scroll.
				getParent().requestDisallowInterceptTouchEvent(true);
				int index = event.getActionIndex(); long eventTime = event.getEventTime(); PadHit hit = null;
				float x = event.getX(index), y = event.getY(index);
				// The first pad in list order whose rectangle contains the touch wins.
				for (PadHit item : pads) if (item.r.contains(x, y)) { hit = item; break; }
				if (hit != null) {
					int pointer = event.getPointerId(index);
					int note = padToNote(hit.note); 
					boolean duplicate = false;
					// Another pointer already holds this pad. A cymbal pad gets aftertouch
					// instead of a second note on, and the pointer is marked consumed so its
					// release sends no note off. The first pointer's release ends the note.
					for (int i = 0; i < activeButtons.size(); i++) duplicate |= activeButtons.valueAt(i) == hit.note;
					// Keys 100 and 101 are checked as icon type 4 and key 102 as type 8. A second
					// pointer on a pad that is not a cymbal falls to the else branch. It sends
					// another note on, and each pointer's release later sends its own note off.
					if (duplicate && DrumMap.isCymbalType(toIconType(hit.note))) {
						activeButtons.put(pointer, hit.note); consumedButtons.add(pointer);
						flashPad(hit.note, 20);
						if (listener != null) {
							TrackListView panel = ((PadsListener) listener).panel;
							TrackPanelListener host = panel.listener;
							if (host != null) {
								int channel = panel.padsTrack;
								SongEditingActivity activity = ((EditorCallbacks) host).activity;
								// polyphonic aftertouch at full pressure
								activity.sendMidiEvent(channel, 160, note, 0L, 127);
								return true;
							}
						}
					} else {
						// Velocity comes from where the touch lands in the pad and from the
						// velocity mode setting.
						int velocity = getVelocity(event, index, hit.r);
						activeButtons.put(pointer, hit.note); flashPad(hit.note, velocity);
						if (listener != null) {
							TrackListView panel = ((PadsListener) listener).panel;
							TrackPanelListener host = panel.listener;
							if (host != null) {
								int channel = panel.padsTrack;
								SongEditingActivity activity = ((EditorCallbacks) host).activity;
								// note on
								activity.sendMidiEvent(channel, 144, note, eventTime, velocity);
							}
						}
					}
				}
				return true;
			}
			// For each held, unconsumed pointer still inside its pad, recomputes velocity from its
			// position. It updates the entry for that note in the activity's held note table, but
			// only if one exists. Sliding off a pad sends nothing, and the note stays held until
			// release.
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getPointerCount(); i++) {
					int pointer = event.getPointerId(i); Integer note = activeButtons.get(pointer);
					if (note == null || consumedButtons.contains(pointer) || listener == null) continue;
					PadHit hit = null; for (PadHit item : pads) if (item.note == note) { hit = item; break; }
					if (hit != null && hit.r.contains(event.getX(i), event.getY(i))) {
						int midiNote = padToNote(note); int velocity = getVelocity(event, i, hit.r);
						TrackPanelListener host = ((PadsListener) listener).panel.listener;
						if (host != null) {
							HeldNoteTable held = ((EditorCallbacks) host).activity.heldNotes;
							if (held != null) {
								// The table is changed only while holding its own lock.
								synchronized (held) {
									if (held.velocities.containsKey(midiNote)) held.velocities.put(midiNote, velocity);
								}
							}
						}
					}
				}
				return true;
			case MotionEvent.ACTION_POINTER_UP:
			// Only the lifting pointer is released; others keep their notes.
			case MotionEvent.ACTION_UP: releasePointer(event.getPointerId(event.getActionIndex())); return true;
			case MotionEvent.ACTION_CANCEL:
				// Cancel ends every pointer still in the event.
				for (int i = 0; i < event.getPointerCount(); i++) releasePointer(event.getPointerId(i));
				return true;
		}
		return true;
	}
	/**
	 * An unknown or already released pointer does nothing. A consumed pointer is forgotten without
	 * a note off, because the pointer that sent the note on ends it.
	 */
	public final void releasePointer(int pointer) {
		Integer note = activeButtons.get(pointer); if (note == null) return; activeButtons.remove(pointer);
		if (!consumedButtons.remove(pointer) && listener != null) {
			int midiNote = padToNote(note);
			TrackListView panel = ((PadsListener) listener).panel;
			TrackPanelListener host = panel.listener;
			if (host != null) {
				int channel = panel.padsTrack;
				SongEditingActivity activity = ((EditorCallbacks) host).activity;
				// note off
				activity.sendMidiEvent(channel, 128, midiNote, 0L, 0);
			}
		}
	}
	/**
	 * Keys are copied first because releasePointer removes entries from activeButtons, which would
	 * shift indices during the loop.
	 */
	public final void releaseAllPointers() {
		ArrayList<Integer> pointers = new ArrayList<>();
		for (int i = 0; i < activeButtons.size(); i++) pointers.add(activeButtons.keyAt(i));
		for (int pointer : pointers) releasePointer(pointer);
	}
	/**
	 * pointer is an index into event, as getX expects. The top of the pad gives 30 and the bottom
	 * 127; a touch halfway down gives round(78.5) = 79. Mode 1 shifts this by touch size, half the
	 * touch major in dp: at most 24 subtracts 25, at least 48 adds 20. Mode 2 returns the fixed
	 * velocity, and a stored value outside 1..127 becomes 100. Unknown modes act as 0.
	 */
	public final int getVelocity(MotionEvent event, int pointer, RectF area) {
		float y = (event.getY(pointer) - area.top) / Math.max(1f, area.height());
		float pressure = event.getTouchMajor(pointer) / 2f / density;
		Context context = getContext();
		int mode = getPrefs(context).getInt("drumPads.velocityMode", 0); if (mode != 1 && mode != 2) mode = 0;
		SharedPreferences pads = context.getSharedPreferences("scorecreator", Context.MODE_PRIVATE);
		int fixed = pads.getInt("drumPads.fixedVelocity", 100);
		if (fixed < 1 || fixed > 127) fixed = 100; if (mode == 2) return Math.max(1, Math.min(127, fixed));
		int velocity = Math.round(30 + 97 * Math.max(0f, Math.min(1f, y)));
		if (mode == 1 && pressure > 0) velocity += pressure <= 24 ? -25 : pressure >= 48 ? 20 : 0;
		return Math.max(1, Math.min(127, velocity));
	}
	public void setKitPreset(KitPreset value) { if (value != kitPreset) { kitPreset = value; invalidate(); } }
	/**
	 * Stored entries that do not parse as integers are skipped.
	 */
	public final HashSet<Integer> getHiddenPads() {
		HashSet<Integer> result = new HashSet<>(); Set<String> stored = getPrefs(getContext()).getStringSet("drumPads.hidden", Collections.<String>emptySet());
		for (String item : stored) try { result.add(Integer.parseInt(item)); } catch (NumberFormatException ignored) {}
		return result;
	}
	/**
	 * Cross stick and ride bell have their own keys, 100 and 102, mapped here to notes 37 and 53.
	 * drawNotePadIcon maps those notes back to the same keys.
	 */
	public static int padToNote(int value) {
		if (value == 100) return 37;
		if (value == 102) return 53;
		return DrumMap.pieceToMidi(value);
	}
	/**
	 * Page 1 is a fixed set of three bands. Page 0 has a cymbal band, then the tom group for toms
	 * followed by keys 4 and 100, then keys 0 and 12.
	 */
	public static int[][] getRowLayout(int page, int toms) {
		if (page == 1) return new int[][]{{17, 13, 14, 20}, {16, 24, 18, 19, 25, 26, 27, 28, 29, 30}, {15}};
		if (toms < 1 || toms > 5) toms = 0; int[] kitNotes = DrumMap.tomGroups[toms].clone();
		int[] notes = Arrays.copyOf(kitNotes, kitNotes.length + 2); notes[kitNotes.length] = 4; notes[kitNotes.length + 1] = 100;
		return new int[][]{{9, 8, 102, 10, 11}, notes, {0, 12}};
	}
	/**
	 * Lists MIDI notes for every pad in layout order, unsorted and including hidden pads.
	 */
	public static ArrayList<Integer> getRowNotes(int page, int toms) {
		ArrayList<Integer> result = new ArrayList<>();
		for (int[] row : getRowLayout(page, toms)) for (int key : row) result.add(padToNote(key));
		return result;
	}
	public static void drawNotePadIcon(Canvas canvas, int note, RectF rect, int color, float density) {
		drawPadIcon(canvas, note == 37 ? 100 : note == 53 ? 102 : DrumMap.pieceFromMidi(note), rect, color, density);
	}
	/**
	 * Key 102 draws a filled diamond. Otherwise notehead kind 1 is an X, kind 2 a triangle, and
	 * any other kind a filled oval tilted -20 degrees. Icon types outside 0..32 use kind 0. Key 11
	 * adds a small circle above the rectangle, and key 100 a ring around it.
	 */
	public static void drawPadIcon(Canvas canvas, int pad, RectF rect, int color, float density) {
		int type = DrumPadView.toIconType(pad); type = type >= 0 && type < 33 ? DrumMap.noteheadKinds[type] : 0;
		Paint paint = ListUtils.getPaint(Paint.ANTI_ALIAS_FLAG, color); paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2.2f * density); Path path = new Path();
		if (pad == 102) {
			path.moveTo(rect.centerX(), rect.top); path.lineTo(rect.right, rect.centerY());
			path.lineTo(rect.centerX(), rect.bottom); path.lineTo(rect.left, rect.centerY());
			path.close(); paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint); return;
		}
		if (type == 1) {
			float x = rect.width() * 0.12f, y = rect.height() * 0.12f; paint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(rect.left + x, rect.top + y, rect.right - x, rect.bottom - y, paint);
			canvas.drawLine(rect.right - x, rect.top + y, rect.left + x, rect.bottom - y, paint);
			if (pad == 11) {
				float size = rect.width() * 0.4f; paint.setStrokeWidth(1.6f * density);
				canvas.drawOval(rect.centerX() - size / 2, rect.top - size - 2f * density,
					rect.centerX() + size / 2, rect.top - 2f * density, paint);
			}
		} else if (type == 2) {
			path.moveTo(rect.centerX(), rect.top + rect.height() * 0.1f);
			path.lineTo(rect.right, rect.bottom - rect.height() * 0.1f);
			path.lineTo(rect.left, rect.bottom - rect.height() * 0.1f); path.close();
			paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint);
		} else {
			paint.setStyle(Paint.Style.FILL); canvas.save(); canvas.translate(rect.centerX(), rect.centerY());
			canvas.rotate(-20f); float width = rect.width() * 0.95f, height = rect.height() * 0.68f;
			canvas.drawOval(-width / 2, -height / 2, width / 2, height / 2, paint); canvas.restore();
			if (pad == 100) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f * density);
				canvas.drawOval(rect.left - rect.width() * 0.2f, rect.top - rect.height() * 0.2f,
					rect.right + rect.width() * 0.2f, rect.bottom + rect.height() * 0.2f, paint); }
		}
	}
	/**
	 * Keys 100 and 101 borrow icon type 4, and key 102 type 8; other keys are their own type.
	 */
	public static int toIconType(int pad) {
		if (pad == 100 || pad == 101) return 4;
		if (pad == 102) return 8; return pad;
	}
	/**
	 * value is clamped to 0..1 and scaled to 0..255; 0.07 gives alpha 18.
	 */
	public static int withAlpha(float value, int color) {
		return Color.argb(Math.round(255 * Math.max(0f, Math.min(1f, value))), Color.red(color), Color.green(color), Color.blue(color));
	}
}
