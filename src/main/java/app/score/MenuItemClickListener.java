/*
 * Handles picks from the MIDI track dialog's menus. Mode 0 is the sound menu, where the item id
 * opens the loop-pack dialog, chooses a kit preset or chooses a program. Any other mode is the
 * toms menu, which stores the id as the tom count. Sound changes are committed with true, tom
 * changes with false.
 */
package app.score;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.widget.TextView;

import com.sc.scorecreator.R;

import app.licensing.Licensing;
import app.model.InstrumentTables;
import app.model.KitPreset;
import app.ui3.AdSignalUtils;

public final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {

	public final MidiTrackDialog panel;
	public final int mode;

	public MenuItemClickListener(MidiTrackDialog panel, int mode) {
		this.mode = mode;
		this.panel = panel;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		switch (mode) {
		default:
			MidiTrackDialog panel = this.panel;
			// Ids above 5 store a tom count of 0, so 3 stores 3 and 7 stores 0.
			panel.tomCount = item.getItemId() <= 5 ? item.getItemId() : 0;
			panel.tomsButton.setText(String.valueOf(item.getItemId()));
			panel.commitChanges(false);
			return true;
		case 0:
			MidiTrackDialog panel2 = this.panel;
			TextView soundButton = panel2.soundButton;
			Context context = panel2.context;
			int itemId = item.getItemId();
			// ids from 2000 open the loop packs, from 1000 pick a kit preset, from 1 pick a program
			if (itemId >= 2000) {
				new LoopPacksDialog(context).show();
			} else if (itemId >= 1000 && itemId - 1000 < panel2.soundEntries.size()) {
				KitPreset kitPreset = (KitPreset) panel2.soundEntries.get(itemId - 1000);
				// Outside the full version a kit pick changes nothing. The alert appears only when
				// the context is an Activity.
				if (!Licensing.isFullVersion()) {
					if (context instanceof Activity) {
						AdSignalUtils.showAlertDialog((Activity) context, context.getString(R.string.feature_only_available_full_version), null);
					}
					return true;
				}
				panel2.instrumentIndex = InstrumentTables.isProgramVariant(kitPreset.program, panel2.trackType) ? kitPreset.program : 0;
				panel2.soundName = kitPreset.bank;
				// Stored as the program plus one, so program 0 gives 1, while program picks below
				// store 0.
				panel2.soundIndex = kitPreset.program + 1;
				soundButton.setText(kitPreset.displayName());
				panel2.commitChanges(true);
				return true;
			} else if (itemId - 1 >= 0 && itemId - 1 < panel2.programList.size()) {
				// Id n chooses programList entry n-1, but id 1 always sets the instrument index to
				// 0 while the button text still comes from entry 0.
				panel2.instrumentIndex = itemId + -1 == 0 ? 0 : ((Integer) panel2.programList.get(itemId + -1)).intValue();
				panel2.soundName = null;
				panel2.soundIndex = 0;
				soundButton.setText(InstrumentTables.getKitName(((Integer) panel2.programList.get(itemId + -1)).intValue(), panel2.trackType));
				panel2.commitChanges(true);
			}
			return true;
		}
	}
}
