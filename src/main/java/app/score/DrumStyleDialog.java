/*
 * Builds a drum style picker inside the parent view group and wires its controls to listener
 * objects that call back into this instance. The song's style candidates are filtered to those
 * with a drum kit, and a starting style is chosen from them. The current choice lives in
 * selectedStyle and selectedDensity. playPreview reads these together with the fill and ending
 * switches and the grid model of host.target, builds drum events from them, and plays them on one
 * lazily created RecordedNotesPlayer whose state the preview icon shows.
 */
package app.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.sc.scorecreator.R;

import app.compat.TypedWrapper;
import app.model.CursorPosition;
import app.model.KitPreset;
import app.model.RhythmArranger;
import app.model.Score;
import app.model.StyleCatalog;
import app.notes.RecordedNotesPlayer;
import app.ui4.ClickHandler;
import app.ui4.MultiClickListener;
import app.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for picking a drum style with its density, fill and ending, with a preview of the result.
 */
public final class DrumStyleDialog {
	public final Context context;
	public final ViewGroup parent;
	public final View root;
	public final View loDrumStyleDialog;
	public final TextView btnDrumStyleStyle;
	public final TextView[] densityButtons = new TextView[3];
	public final Switch swDrumStyleFill;
	public final Switch swDrumStyleEnding;
	public final Button btnDrumStylePreview;
	public final CallbackAdapter host;
	/**
	 * One list per candidate group from RhythmArranger, holding only names that have a drum kit. A
	 * group with none stays as an empty list, and group order is kept so allStyleNames flattens
	 * them in order.
	 */
	public final ArrayList<List<String>> styleGroups = new ArrayList<>();
	public final int tempo;
	public final KitPreset pattern;
	public final double volume;

	/**
	 * Null only when no group holds a drum style. In that case the style button shows an empty
	 * label and playPreview plays nothing.
	 */
	public String selectedStyle;
	/**
	 * Index into densityButtons, from 0 to 2, and passed straight to buildDrumEvents. The default
	 * 1 highlights the middle segment.
	 */
	public int selectedDensity = 1;

	public boolean previewing;
	/**
	 * Created on the first preview and reused afterwards, so each new preview first stops the
	 * previous one.
	 */
	public RecordedNotesPlayer playback;

	/**
	* @param helpAction when null, the help button is hidden
	*/
	public DrumStyleDialog(ViewGroup parent, Score song, int tempo, KitPreset pattern, double volume, Runnable helpAction, CallbackAdapter host) {
		this.context = parent.getContext();
		this.parent = parent;
		this.host = host;
		this.tempo = tempo;
		this.pattern = pattern;
		this.volume = volume;

		LayoutInflater inflater = LayoutInflater.from(context);
		root = inflater.inflate(R.layout.dialog_drum_style, parent, false);
		loDrumStyleDialog = ListUtils.attachAndFind(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, parent, root, R.id.loDrumStyleDialog);

		for (List<String> group : (ArrayList<List<String>>) RhythmArranger.collectStyleCandidates(song)) {
			ArrayList<String> drumStyles = new ArrayList<>();
			for (String styleName : group) if (StyleCatalog.hasDrumKit(styleName)) drumStyles.add(styleName);
			styleGroups.add(drumStyles);
		}

		// The first recently used style that is still a drum candidate wins. Otherwise
		// RhythmArranger's own pick is used if it is a drum candidate, and failing that the first
		// drum candidate of all. Example: with recent styles [X, Y] where only Y has a drum kit, Y
		// is selected.
		ArrayList<String> available = availableStyleNames();
		String styleToUse = null;
		if (!available.isEmpty()) styleToUse = available.get(0);
		else styleToUse = RhythmArranger.pickStyleName(song, null);
		if (styleToUse != null && allStyleNames().contains(styleToUse))
			selectedStyle = styleToUse;
		else if (!allStyleNames().isEmpty()) selectedStyle = allStyleNames().get(0);

		btnDrumStyleStyle = root.findViewById(R.id.btnDrumStyleStyle);
		btnDrumStyleStyle.setOnClickListener(new AccompanimentClickListener(this, 0));
		btnDrumStyleStyle.setText(selectedStyle != null ? AccompanimentDialog.getStyleName(context, selectedStyle) : "");

		int[] densityIds = {R.id.lblDrumStyleDensity0, R.id.lblDrumStyleDensity1, R.id.lblDrumStyleDensity2};
		for (int i = 0; i < densityIds.length; i++) {
			densityButtons[i] = root.findViewById(densityIds[i]);
			densityButtons[i].setOnClickListener(new MultiClickListener(i, 3, this));
		}
		updateDensityButtons();

		swDrumStyleFill = root.findViewById(R.id.swDrumStyleFill);
		swDrumStyleEnding = root.findViewById(R.id.swDrumStyleEnding);
		swDrumStyleFill.setOnCheckedChangeListener(new CheckChangeListener(this, 0));
		swDrumStyleEnding.setOnCheckedChangeListener(new CheckChangeListener(this, 1));

		btnDrumStylePreview = root.findViewById(R.id.btnDrumStylePreview);
		btnDrumStylePreview.setOnClickListener(new AccompanimentClickListener(this, 1));

		View btnDrumStyleHelp = root.findViewById(R.id.btnDrumStyleHelp);
		btnDrumStyleHelp.setVisibility(helpAction != null ? View.VISIBLE : View.GONE);
		btnDrumStyleHelp.setOnClickListener(new ClickHandler(6, this, helpAction));
		root.findViewById(R.id.btnDrumStyleCancel).setOnClickListener(new AccompanimentClickListener(this, 2));
		root.findViewById(R.id.btnDrumStyleUse).setOnClickListener(new ClickHandler(7, this, host));
	}

	public final ArrayList<String> allStyleNames() {
		ArrayList<String> all = new ArrayList<>();
		for (List<String> group : styleGroups) all.addAll(group);
		return all;
	}

	/**
	 * Keeps the order of the recent style list and drops names that are not drum candidates.
	 * loadRecentStyles returns an untyped list, hence the casts.
	 */
	public final ArrayList<String> availableStyleNames() {
		ArrayList<String> all = allStyleNames();
		ArrayList<String> available = new ArrayList<>();
		for (Object styleName : AccompanimentDialog.loadRecentStyles(context)) if (all.contains((String) styleName)) available.add((String) styleName);
		return available;
	}

	/**
	 * Only stores the flag and swaps the button icon between stop and play. It does not start or
	 * stop playback itself.
	 */
	public final void updatePreviewIcon(boolean previewing) {
		this.previewing = previewing;
		int icon = previewing ? R.drawable.ic_preview_stop : R.drawable.ic_preview_play;
		btnDrumStylePreview.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
	}

	public final void playPreview() {
		List events;
		if (selectedStyle != null) {
			boolean fill = swDrumStyleFill.isChecked();
			boolean ending = swDrumStyleEnding.isChecked();
			// host.target must be a DrumGridDialog, or this cast throws.
			DrumGridDialog dialog = (DrumGridDialog) host.target;
			CursorPosition settings = dialog.gridModel;
			events = DrumGridDialog.toPlaybackEvents(
				RhythmArranger.buildDrumEvents(selectedStyle, selectedDensity, settings.bars, settings.length, fill, ending), settings.length, 0);
		} else {
			// With no style an empty list is used, which still stops any running preview below and
			// resets the icon to play.
			events = new ArrayList<>();
		}
		if (playback == null) {
			playback = new RecordedNotesPlayer();
			playback.listener = new TypedWrapper(this, 29);
		}
		playback.stopPlayback();
		playback.isDrum = true;
		playback.program = tempo;
		playback.instrument = pattern;
		// For an empty list the short-circuit skips startPlayback. The icon shows stop only when
		// events exist and startPlayback returned true.
		updatePreviewIcon(!events.isEmpty() && playback.startPlayback(events, volume));
	}

	public final void updateDensityButtons() {
		for (int i = 0; i < densityButtons.length; i++) {
			boolean selected = i == selectedDensity;
			// Unselected segments get background 0, which clears the drawable, and the toolbar
			// text color. A selectedDensity outside 0..2 leaves all three unselected.
			densityButtons[i].setBackgroundResource(selected ? R.drawable.form_segment_selected : 0);
			densityButtons[i].setTextColor(selected ? 0xFFFFFFFF : context.getColor(R.color.sc_toolbar_button_text));
		}
	}

}
